/*
 * Reads a business's addresses from the local table and publishes them as the all-addresses state.
 */
package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.storage.table.address.AddressDatabaseTable
import kotlinx.coroutines.launch

internal fun AddressViewModel.loadBusinessAddresses(businessId: String) {
    AddressDatabaseTable().retrieveForBusiness(businessId) { data ->
        scope.launch { repository.emitAllAddressState(data) }
    }
}
