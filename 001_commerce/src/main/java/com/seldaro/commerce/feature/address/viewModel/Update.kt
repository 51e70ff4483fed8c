/*
 * After an update, clears the new-address draft and swaps the edited address into the
 * all-addresses list, matched by id.
 */
package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.core.feature.address.model.Address

internal suspend fun AddressViewModel.onAddressUpdated() {
    repository.emitNewAddressState(Address())

    val edited = editAddress.value
    val newAddresses = repository.allAddress.value.map { item ->
        if (item.id == edited.id) edited else item
    }
    repository.emitAllAddressState(newAddresses)
}
