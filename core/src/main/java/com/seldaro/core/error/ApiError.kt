package com.seldaro.core.error

/** Failures of a backend call, handed back inside a failed `Result`. */
sealed class ApiError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The server answered, with a non-2xx status or a body that could not be used. */
    class Server(val code: String, message: String = code, val status: Int = 0) : ApiError(message)

    /** The request did not get through. */
    class Network(val code: String, message: String = code, cause: Throwable? = null) :
        ApiError(message, cause)

    /** The request timed out. */
    class Timeout(message: String = "Request timed out", cause: Throwable? = null) :
        ApiError(message, cause)
}
