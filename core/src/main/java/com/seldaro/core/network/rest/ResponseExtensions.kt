package com.seldaro.core.network.rest

import com.seldaro.core.error.ApiError
import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.HttpResponse

// The receiver forms of the body and error helpers in SeldaroClient.kt.

suspend fun HttpResponse.readCappedResponseBody(tag: String, fn: String): Result<String> =
    readCappedResponseBody(this, tag, fn)

fun ResponseException.apiErrorForResponseException(tag: String, fn: String): ApiError =
    apiErrorForResponseException(this, tag, fn)
