package com.seldaro.commerce.feature.storefront.network

import com.seldaro.core.constant.SeldaroConfig

/** The build's settings the storefront reads: the backend base URL, from the setting. */
object BuildConfig {
    val SELDARO_API_BASE_URL: String get() = SeldaroConfig.shared().resolvedBaseUrl()
}
