package com.seldaro.business.feature.business.handler

import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.setting
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Stand-in for the maker's business module: the signed-in user's business, from the settings
 * `SELDARO_BUSINESS_ID` and `SELDARO_BUSINESS_NAME`, or [selectBusiness].
 */
class BusinessHandler private constructor() {

    companion object {
        private val instance by lazy { BusinessHandler() }
        fun shared(): BusinessHandler = instance
    }

    private val _business = MutableStateFlow(
        Business(
            id = setting("seldaro.business.id", "SELDARO_BUSINESS_ID") ?: "",
            name = setting("seldaro.business.name", "SELDARO_BUSINESS_NAME") ?: "",
        )
    )
    val business: StateFlow<Business> get() = _business

    /** The business whose banner is selected; the own business until another is chosen. */
    var selectedBannerBusinessId: String = _business.value.id

    fun getMyBusinessId(): String = _business.value.id

    fun selectBusiness(business: Business) {
        _business.value = business
        selectedBannerBusinessId = business.id
    }
}
