/*
 * Caches fetched user addresses in the local table, reloads the user's list from it, then signals
 * completion.
 */
package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.core.feature.address.model.Address
import com.seldaro.storage.table.address.AddressDatabaseTable

internal fun AddressViewModel.handleFetchedAddresses(
    payload: List<Address>?,
    callback: () -> Unit
) {
    AddressDatabaseTable().insert(rows = payload)
    loadAllAddressForUser()
    callback()
}
