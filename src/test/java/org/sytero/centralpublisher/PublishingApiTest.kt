/*
 * Runs PublishingApi against a Ktor MockEngine that records each request, then checks the method,
 * path, query, body and Authorization header of each endpoint call.
 */
package org.sytero.centralpublisher

import io.ktor.client.*
import io.ktor.client.engine.mock.*
import io.ktor.client.request.*
import io.ktor.client.request.forms.*
import io.ktor.http.*
import io.ktor.utils.io.core.*
import kotlinx.coroutines.*
import org.sytero.centralpublisher.api.*
import org.sytero.centralpublisher.api.PublishingApi.PublishingTypeApiV1PublisherUploadPost.AUTOMATIC
import kotlin.test.*

class PublishingApiTest {
    // JUnit creates a fresh instance for each test, so every test sees only its own requests.
    private val requests = mutableListOf<HttpRequestData>()
    private val engine = MockEngine {
        requests += it
        // The response body echoes the id query parameter, or d1 when there is none, and only the
        // id unknown gets a 404. Upload, which sends no id, therefore returns d1.
        val id = it.url.parameters["id"] ?: "d1"
        respond(id, if (id == "unknown") HttpStatusCode.NotFound else HttpStatusCode.OK)
    }
    private val api = PublishingApi("http://portal", engine).apply { bearerToken = "t0k" }

    private fun sent() = requests.map { "${it.method.value} ${it.url.encodedPathAndQuery}" }

    @Test
    fun upload() = runBlocking {
        val bundle = FormPart("bundle", InputProvider { buildPacket { writeText("zip-bytes") } })
        assertEquals("d1", api.apiV1PublisherUploadPost("lib", AUTOMATIC, bundle).body())
        // Called without arguments, upload sends no query string, as the second expected entry
        // shows.
        api.apiV1PublisherUploadPost()
        val upload = "POST /api/v1/publisher/upload"
        assertEquals(listOf("$upload?name=lib&publishingType=AUTOMATIC", upload), sent())
        // The multipart body carries the part named bundle with the raw text that InputProvider
        // wrote.
        assertTrue("name=\"bundle\"\r\n\r\nzip-bytes\r\n" in requests[0].body.toByteArray().decodeToString())
    }

    @Test
    fun status() = runBlocking {
        assertEquals("d1", api.apiV1PublisherStatusPost("d1").body())
        // The 404 is read through status, not through the body.
        assertEquals(404, api.apiV1PublisherStatusPost("unknown").status)
        assertEquals("POST /api/v1/publisher/status?id=d1", sent()[0])
        assertEquals(0L, requests[0].body.contentLength)
    }

    @Test
    fun publishAndDrop() = runBlocking {
        api.apiV1PublisherDeploymentDeploymentIdPost("d1")
        api.apiV1PublisherDeploymentDeploymentIdDelete("d2")
        assertEquals(listOf("POST /api/v1/publisher/deployment/d1", "DELETE /api/v1/publisher/deployment/d2"), sent())
    }

    @Test
    fun authorization() = runBlocking {
        api.apiV1PublisherStatusPost("d1")
        // Passes a client built on the same engine directly, so its requests land in the same
        // list.
        val basic = PublishingApi("http://portal", HttpClient(engine)).apply { username = "user"; password = "pass" }
        basic.apiV1PublisherStatusPost("d1")
        PublishingApi("http://portal", engine).apiV1PublisherStatusPost("d1")
        // The order follows the three calls, and the client without credentials sends no
        // Authorization header.
        val expected = listOf("Bearer t0k", "Basic dXNlcjpwYXNz", null)
        assertEquals(expected, requests.map { it.headers[HttpHeaders.Authorization] })
    }
}
