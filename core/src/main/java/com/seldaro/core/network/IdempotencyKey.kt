package com.seldaro.core.network

import java.security.MessageDigest
import java.util.UUID

/** Values for the `Idempotency-Key` header. */
object IdempotencyKey {
    /** A new random key: every call is a separate request. */
    fun fresh(): String = UUID.randomUUID().toString()

    /**
     * A key derived from the operation, the request and its scope, so a retry of the same request
     * sends the same key and the server can drop the repeat.
     */
    fun forRequest(
        operation: String,
        request: Any?,
        scope: String? = null,
        userId: String? = null,
        paymentId: String? = null,
    ): String {
        val source = listOf(operation, request.toString(), scope, userId, paymentId).joinToString("|")
        val digest = MessageDigest.getInstance("SHA-256").digest(source.toByteArray())
        return "$operation-" + digest.take(16).joinToString("") { "%02x".format(it) }
    }
}
