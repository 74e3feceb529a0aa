/*
 * Describes one request for ApiClient.request to turn into a Ktor call, with each query key
 * mapping to a list of values.
 */
package org.sytero.centralpublisher.impl.infrastructure

enum class RequestMethod { DELETE, POST }

class RequestConfig(
    val method: RequestMethod,
    val path: String,
    val headers: Map<String, String>,
    val query: Map<String, List<String>>,
    val requiresAuthentication: Boolean,
)
