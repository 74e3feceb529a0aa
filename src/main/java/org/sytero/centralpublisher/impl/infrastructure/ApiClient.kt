/*
 * Sends requests described by RequestConfig through a Ktor HttpClient to paths under a fixed base
 * URL. When the config asks for authentication, it adds Basic or Bearer credentials taken from
 * mutable fields. The secondary constructor builds the client on the given engine, or CIO, with
 * JSON content negotiation. multipartFormRequest wraps form parts and hands them to request.
 */
package org.sytero.centralpublisher.impl.infrastructure

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.basicAuth
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import io.ktor.http.content.PartData
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

open class ApiClient(
    private val baseUrl: String,
    private val client: HttpClient,
) {
    /**
     * Credentials are read when each request is sent, so setting them after construction affects
     * every later request.
     */
    var username: String? = null
    var password: String? = null
    var bearerToken: String? = null

    constructor(
        baseUrl: String,
        httpClientEngine: HttpClientEngine?,
        httpClientConfig: ((HttpClientConfig<*>) -> Unit)?,
        jsonSerializer: Json,
    ) : this(baseUrl, HttpClient(httpClientEngine ?: CIO.create()) {
        install(ContentNegotiation) { json(jsonSerializer) }
        // Runs after the JSON install, so caller settings are applied on top of it.
        httpClientConfig?.invoke(this)
    })

    protected suspend fun multipartFormRequest(config: RequestConfig, body: List<PartData>, authNames: List<String>) =
        request(config, MultiPartFormDataContent(body), authNames)

    protected suspend fun request(config: RequestConfig, body: Any, authNames: List<String>) =
        client.request(baseUrl + config.path) {
            method = HttpMethod.parse(config.method.name)
            // appendAll keeps every value of a key, so a list of two values puts the key twice in
            // the query.
            config.query.forEach { (key, values) -> url.parameters.appendAll(key, values) }
            config.headers.forEach { (key, value) -> header(key, value) }
            if (config.requiresAuthentication) {
                // Basic auth is added only when a username is set, and a null password is sent as
                // empty. If both names are listed, both schemes are added.
                if ("BasicAuth" in authNames) username?.let { basicAuth(it, password.orEmpty()) }
                if ("BearerAuth" in authNames) bearerToken?.let { bearerAuth(it) }
            }
            setBody(body)
        }

    companion object {
        val JSON_DEFAULT = Json
    }
}
