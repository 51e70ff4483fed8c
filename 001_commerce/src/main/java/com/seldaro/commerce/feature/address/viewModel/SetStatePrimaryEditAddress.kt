package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.address.model.Address

internal suspend fun AddressViewModel.setStatePrimaryEditAddress(value: Boolean) {
    // primary is an Int flag, so true becomes 1 and false becomes 0.
    val address: Address = if (value) {
        editAddress.value.copy(primary = 1).preserveBase(editAddress.value)
    } else {
        editAddress.value.copy(primary = 0).preserveBase(editAddress.value)
    }
    repository.emitEditAddressState(address)
}
