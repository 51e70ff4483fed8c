/*
 * Caches fetched business addresses locally, then reloads that business's list from the table
 * before running the completion callback.
 */
package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.core.feature.address.model.Address
import com.seldaro.storage.table.address.AddressDatabaseTable

internal fun AddressViewModel.handleFetchedBusinessAddresses(
    payload: List<Address>?,
    businessId: String,
    callback: () -> Unit
) {
    AddressDatabaseTable().insert(rows = payload)
    loadAllAddressForBusiness(businessId)
    callback()
}
