/*
 * Pairs a Ktor response with the TypeInfo of its expected body, so the status can be read at once
 * and the body decoded later as T.
 */
package org.sytero.centralpublisher.impl.infrastructure

import io.ktor.client.call.body
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.typeInfo

class HttpResponse<T : Any>(
    private val response: io.ktor.client.statement.HttpResponse,
    private val type: TypeInfo,
) {
    val status: Int get() = response.status.value

    @Suppress("UNCHECKED_CAST")
    suspend fun body(): T = response.body(type) as T
}

inline fun <reified T : Any> io.ktor.client.statement.HttpResponse.wrap() = HttpResponse<T>(this, typeInfo<T>())
