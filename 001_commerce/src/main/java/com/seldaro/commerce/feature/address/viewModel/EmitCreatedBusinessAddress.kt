/*
 * Resets the new-address state to a blank Address and emits the current address list with the
 * business address appended.
 */
package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.core.feature.address.model.Address

internal suspend fun AddressViewModel.emitCreatedBusinessAddress(address: Address) {
    val emptyAddress = Address()
    repository.emitNewAddressState(emptyAddress)
    val fetchedAddresses = repository.allAddress.value
    // Copies before adding, and repeated calls with the same address append it again.
    val newAddresses = fetchedAddresses.toMutableList().apply {
        add(address)
    }
    repository.emitAllAddressState(newAddresses)
}
