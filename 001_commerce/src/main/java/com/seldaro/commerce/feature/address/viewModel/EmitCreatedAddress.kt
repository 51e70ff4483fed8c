/*
 * Clears the new-address state to a blank Address, then appends the created address to the current
 * list and emits that list.
 */
package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.core.feature.address.model.Address

internal suspend fun AddressViewModel.emitCreatedAddress(address: Address) {
    val emptyAddress = Address()
    repository.emitNewAddressState(emptyAddress)
    val fetchedAddresses = repository.allAddress.value
    // Builds a new list instead of editing the current one, and adds the address without a
    // duplicate check.
    val newAddresses = fetchedAddresses.toMutableList().apply {
        add(address)
    }
    repository.emitAllAddressState(newAddresses)
}
