package com.seldaro.business.feature.customer.repository

import com.seldaro.core.feature.customer.model.Customer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Stand-in for the maker's business module: the customer chosen at the counter, if any. */
class CustomerRepository {
    private val _selectedBannerCustomer = MutableStateFlow<Customer?>(null)
    val selectedBannerCustomer: StateFlow<Customer?> get() = _selectedBannerCustomer

    fun selectBannerCustomer(customer: Customer?) { _selectedBannerCustomer.value = customer }
}
