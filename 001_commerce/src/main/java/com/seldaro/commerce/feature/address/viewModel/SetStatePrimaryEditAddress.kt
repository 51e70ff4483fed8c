package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.address.model.Address

internal suspend fun AddressViewModel.applyPrimaryEditState(value: Boolean) {
    // isPrimary is an Int flag, so true becomes 1 and false becomes 0.
    val address: Address = if (value) {
        editAddress.value.copy(isPrimary = 1).preserveBase(editAddress.value)
    } else {
        editAddress.value.copy(isPrimary = 0).preserveBase(editAddress.value)
    }
    repository.emitEditAddressState(address)
}
