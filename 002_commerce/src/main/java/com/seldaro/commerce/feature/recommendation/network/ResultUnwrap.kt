package com.seldaro.commerce.feature.recommendation.network

/** The value of a success; a failure throws its error (the [com.seldaro.core.error.ApiError]). */
internal fun <T> Result<T>.getOrThrowOrError(): T = getOrElse { throw it }
