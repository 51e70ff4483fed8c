package com.seldaro.core.constant

/**
 * Backend addressing. The base URL is a setting: system property `seldaro.backend.url` or
 * environment variable `SELDARO_BACKEND_URL` (for example `http://127.0.0.1:8087`).
 */
class SeldaroConfig private constructor() {

    companion object {
        private val instance = SeldaroConfig()
        fun shared(): SeldaroConfig = instance
    }

    /** Set at the start; when null the setting is read. */
    var baseUrl: String? = null

    fun resolvedBaseUrl(): String =
        (baseUrl ?: System.getProperty("seldaro.backend.url") ?: System.getenv("SELDARO_BACKEND_URL"))
            ?.trimEnd('/')
            ?: throw IllegalStateException("Backend URL not set: seldaro.backend.url / SELDARO_BACKEND_URL")

    /** Base URL + path + operation, e.g. `/api/address/` + `CREATE`. */
    fun getRestApiEndPointFor(path: String, state: String): String {
        val p = if (path.startsWith("/")) path else "/$path"
        val joined = if (state.isEmpty()) p else p.trimEnd('/') + "/" + state.trimStart('/')
        return resolvedBaseUrl() + joined
    }
}
