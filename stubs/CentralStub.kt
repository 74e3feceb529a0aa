// A stand-in for the Central Publisher Portal, keeping deployments in memory.
import io.ktor.http.*
import io.ktor.http.content.*
import io.ktor.server.application.*
import io.ktor.server.cio.*
import io.ktor.server.engine.*
import io.ktor.server.request.*
import io.ktor.server.response.*
import io.ktor.server.routing.*
import io.ktor.utils.io.*
import kotlinx.serialization.*
import kotlinx.serialization.json.*
import java.util.*
import java.util.concurrent.*
import java.util.zip.*

@Serializable
class Deployment(val deploymentId: String, val deploymentName: String?, var deploymentState: String)

val deployments = ConcurrentHashMap<String, Deployment>()

suspend fun ApplicationCall.deployment() = deployments[parameters["id"]] ?: null.also { respond(HttpStatusCode.NotFound) }

suspend fun ApplicationCall.change(allowed: Boolean, change: () -> Unit) {
    if (allowed) change()
    respond(if (allowed) HttpStatusCode.NoContent else HttpStatusCode.BadRequest)
}

fun main(args: Array<String>) {
    embeddedServer(CIO, args[0].toInt(), "127.0.0.1") {
        intercept(ApplicationCallPipeline.Plugins) {
            val auth = call.request.headers[HttpHeaders.Authorization].orEmpty()
            // Any Bearer or Basic header passes without a credential check, unlike the real
            // portal, which rejects unknown tokens.
            if (!auth.startsWith("Bearer ") && !auth.startsWith("Basic ")) {
                call.respond(HttpStatusCode.Unauthorized)
                finish()
            }
        }
        routing {
            post("/api/v1/publisher/upload") {
                var bundle: ByteArray? = null
                call.receiveMultipart().forEachPart {
                    if (it.name == "bundle" && it is PartData.FileItem) bundle = it.provider().toByteArray()
                }
                val zip = bundle ?: return@post call.respond(HttpStatusCode.BadRequest)
                val id = UUID.randomUUID().toString()
                deployments[id] = Deployment(id, call.parameters["name"], when {
                    // Only a bundle with no readable zip entry fails, and AUTOMATIC publishes at
                    // once, whereas the real portal validates signatures and POMs first.
                    runCatching { ZipInputStream(zip.inputStream()).nextEntry }.getOrNull() == null -> "FAILED"
                    call.parameters["publishingType"] == "AUTOMATIC" -> "PUBLISHED"
                    else -> "VALIDATED"
                })
                call.respondText(id, status = HttpStatusCode.Created)
            }
            post("/api/v1/publisher/status") {
                call.deployment()?.let { call.respondText(Json.encodeToString(it)) }
            }
            post("/api/v1/publisher/deployment/{id}") {
                call.deployment()?.let { call.change(it.deploymentState == "VALIDATED") { it.deploymentState = "PUBLISHED" } }
            }
            delete("/api/v1/publisher/deployment/{id}") {
                call.deployment()?.let { call.change(it.deploymentState != "PUBLISHED") { deployments.remove(it.deploymentId) } }
            }
        }
    }.start(wait = true)
}
