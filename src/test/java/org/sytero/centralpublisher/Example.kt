/*
 * Uploads a bundle file as user-managed and prints the returned deployment id and its status. It
 * then publishes the deployment, or deletes it when the fourth argument is drop, and prints the
 * final status.
 */
package org.sytero.centralpublisher

import io.ktor.client.request.forms.*
import io.ktor.http.*
import kotlinx.coroutines.*
import kotlinx.io.*
import org.sytero.centralpublisher.api.*
import org.sytero.centralpublisher.api.PublishingApi.PublishingTypeApiV1PublisherUploadPost.USER_MANAGED
import java.io.File

fun main(args: Array<String>) = runBlocking {
    // Arguments are the base URL, the bearer token, the bundle path and an optional drop.
    val api = PublishingApi(args[0]).apply { bearerToken = args[1] }
    val file = File(args[2])
    // The filename in Content-Disposition marks the part as a file upload rather than a plain form
    // field.
    val disposition = Headers.build { append(HttpHeaders.ContentDisposition, "filename=\"${file.name}\"") }
    val bundle = FormPart("bundle", InputProvider { file.inputStream().asSource().buffered() }, disposition)
    val id = api.apiV1PublisherUploadPost(file.name, USER_MANAGED, bundle).body()
    println(id)
    println(api.apiV1PublisherStatusPost(id).body())
    val drop = args.getOrNull(3) == "drop"
    println((if (drop) api.apiV1PublisherDeploymentDeploymentIdDelete(id) else api.apiV1PublisherDeploymentDeploymentIdPost(id)).status)
    val status = api.apiV1PublisherStatusPost(id)
    println("${status.status} ${status.body()}")
}
