package com.seldaro.core.app

import com.seldaro.core.setting

/** Which app the library runs in: the business's own app or the customers' app. */
enum class AppType { BUSINESS, CUSTOMER }

/**
 * Stand-in for the maker's app settings: the app type comes from the setting `seldaro.app.type`
 * (`SELDARO_APP_TYPE`, default `BUSINESS`), or is set at the start.
 */
class AppConfig private constructor() {

    companion object {
        private val instance by lazy { AppConfig() }
        fun shared(): AppConfig = instance
    }

    @get:JvmName("appTypeValue")
    var appType: AppType = setting("seldaro.app.type", "SELDARO_APP_TYPE")
        ?.let { AppType.valueOf(it.uppercase()) } ?: AppType.BUSINESS

    fun getAppType(): AppType = appType

    /** The country zip codes are looked up in: the setting `seldaro.country.code` (`SELDARO_COUNTRY_CODE`). */
    var countryCode: String = setting("seldaro.country.code", "SELDARO_COUNTRY_CODE") ?: ""
}
