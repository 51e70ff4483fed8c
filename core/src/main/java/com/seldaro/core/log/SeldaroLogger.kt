package com.seldaro.core.log

/**
 * Log lines go to standard error. Debug lines only when the setting `seldaro.log.debug`
 * (or `SELDARO_LOG_DEBUG`) is `true`.
 */
object SeldaroLogger {
    private val debug: Boolean
        get() = (System.getProperty("seldaro.log.debug") ?: System.getenv("SELDARO_LOG_DEBUG")) == "true"

    fun d(tag: String, message: String) {
        if (debug) System.err.println("D/$tag: $message")
    }

    fun w(tag: String, message: String, throwable: Throwable? = null) {
        System.err.println("W/$tag: $message" + (throwable?.let { " ($it)" } ?: ""))
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        System.err.println("E/$tag: $message" + (throwable?.let { " ($it)" } ?: ""))
    }
}
