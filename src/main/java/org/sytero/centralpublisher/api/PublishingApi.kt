/*
 * Wraps four publisher endpoints of a remote HTTP API as suspend calls built on ApiClient. Each
 * method fills a RequestConfig with an HTTP method, a path, a query map and an empty header map,
 * and names the BasicAuth and BearerAuth schemes. It then passes that config and a body to the
 * inherited request or multipartFormRequest and converts the result with wrap. The delete and
 * publish calls put the deployment id in the path, the status call sends it as a query parameter,
 * and the upload call sends an optional multipart bundle. This class keeps no state of its own
 * beyond what its constructors hand to ApiClient.
 */
package org.sytero.centralpublisher.api

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.request.forms.FormPart
import io.ktor.client.request.forms.InputProvider
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.sytero.centralpublisher.impl.infrastructure.ApiClient
import org.sytero.centralpublisher.impl.infrastructure.HttpResponse
import org.sytero.centralpublisher.impl.infrastructure.RequestConfig
import org.sytero.centralpublisher.impl.infrastructure.RequestMethod
import org.sytero.centralpublisher.impl.infrastructure.wrap

/**
 * The class and every endpoint method are open, so a subclass can override a single call and keep
 * the others.
 */
open class PublishingApi : ApiClient {
    /**
     * The base URL defaults to localhost, so callers must pass the real server address. A null
     * engine or config is passed on to ApiClient unchanged.
     */
    constructor(
        baseUrl: String = "http://localhost",
        httpClientEngine: HttpClientEngine? = null,
        httpClientConfig: ((HttpClientConfig<*>) -> Unit)? = null,
        jsonSerializer: Json = ApiClient.JSON_DEFAULT,
    ) : super(
        baseUrl,
        httpClientEngine,
        httpClientConfig,
        jsonSerializer
    )

    /**
     * Reuses an HttpClient that the caller has already built, instead of letting ApiClient create
     * one.
     */
    constructor(
        baseUrl: String,
        httpClient: HttpClient
    ) : super(
        baseUrl,
        httpClient
    )

    /**
     *
     * Delete a deployment
     * @param deploymentId Id of the deployment
     * @return void
     */
    open suspend fun apiV1PublisherDeploymentDeploymentIdDelete(
        deploymentId: String
    ): HttpResponse<Unit> {
        // Both scheme names are listed here, and ApiClient's request decides which of them are
        // applied.
        val localVariableAuthNames = listOf("BasicAuth", "BearerAuth")

        // EmptyContent sends the DELETE with no request body.
        val localVariableBody = io.ktor.client.utils.EmptyContent
        val localVariableQuery = mutableMapOf<String, List<String>>()
        val localVariableHeaders = mutableMapOf<String, String>()

        // The replace is case-sensitive and swaps the literal placeholder for the id as given. For
        // example, the id "abc" gives /api/v1/publisher/deployment/abc.
        val localVariableConfig = RequestConfig(
            RequestMethod.DELETE,
            "/api/v1/publisher/deployment/{deploymentId}".replace("{deploymentId}", deploymentId, false),
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true,
        )

        return request(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames,
        ).wrap()
    }

    /**
     *
     * Publish the deployment with the provided deployment id
     * @param deploymentId Id of the deployment
     * @return void
     */
    open suspend fun apiV1PublisherDeploymentDeploymentIdPost(
        deploymentId: String
    ): HttpResponse<Unit> {
        val localVariableAuthNames = listOf("BasicAuth", "BearerAuth")

        val localVariableBody = io.ktor.client.utils.EmptyContent
        val localVariableQuery = mutableMapOf<String, List<String>>()
        val localVariableHeaders = mutableMapOf<String, String>()

        // The path is the same as in the delete call, so only the POST method makes this a publish
        // request.
        val localVariableConfig = RequestConfig(
            RequestMethod.POST,
            "/api/v1/publisher/deployment/{deploymentId}".replace("{deploymentId}", deploymentId, false),
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true,
        )

        return request(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames,
        ).wrap()
    }

    /**
     *
     * Get publishing status of the deployment with the provided id
     * @param id Id of the deployment
     * @return the response, with a string body
     */
    open suspend fun apiV1PublisherStatusPost(
        id: String
    ): HttpResponse<String> {
        val localVariableAuthNames = listOf("BasicAuth", "BearerAuth")

        val localVariableBody = io.ktor.client.utils.EmptyContent
        // The id goes into the query string as id=<value>. Nothing carries it in the path or the
        // body, even though the method is POST.
        val localVariableQuery = mutableMapOf<String, List<String>>()
            .apply {
                this["id"] = listOf(id)
            }
        val localVariableHeaders = mutableMapOf<String, String>()

        val localVariableConfig = RequestConfig(
            RequestMethod.POST,
            "/api/v1/publisher/status",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true,
        )

        return request(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames,
        ).wrap()
    }

    /**
     *
     * Upload Project to deploy
     * @param name  (optional)
     * @param publishingType  (optional)
     * @param bundle  (optional)
     * @return the response, with a string body
     */
    open suspend fun apiV1PublisherUploadPost(
        name: String? = null,
        publishingType: PublishingTypeApiV1PublisherUploadPost? = null,
        bundle: FormPart<InputProvider>? = null
    ): HttpResponse<String> {
        val localVariableAuthNames = listOf("BasicAuth", "BearerAuth")

        // If bundle is null, the form has no parts, but the request is still sent as multipart.
        val localVariableBody = io.ktor.client.request.forms.formData {

            if (bundle != null) {
                append(bundle)
            }
        }
        val localVariableQuery = mutableMapOf<String, List<String>>()
        // apply serves only as a null check here. A null name leaves the key out of the query map
        // rather than sending it empty.
        name?.apply { localVariableQuery["name"] = listOf(name) }
        // The enum's value string is sent, so AUTOMATIC becomes publishingType=AUTOMATIC.
        publishingType?.apply { localVariableQuery["publishingType"] = listOf(publishingType.value) }
        val localVariableHeaders = mutableMapOf<String, String>()

        val localVariableConfig = RequestConfig(
            RequestMethod.POST,
            "/api/v1/publisher/upload",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true,
        )

        // The multipart variant is used because the body here is form data rather than
        // EmptyContent.
        return multipartFormRequest(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames,
        ).wrap()
    }
    /**
     * Each constant carries the same text in SerialName and in value, so JSON serialization and
     * the query string agree.
     */
    @Serializable
    enum class PublishingTypeApiV1PublisherUploadPost(val value: String) {
        @SerialName(value = "USER_MANAGED")
        USER_MANAGED("USER_MANAGED"),
        @SerialName(value = "AUTOMATIC")
        AUTOMATIC("AUTOMATIC");
    }
}
