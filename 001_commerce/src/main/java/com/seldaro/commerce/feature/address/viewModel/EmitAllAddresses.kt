/*
 * Hands a full address list to the repository's all-addresses state.
 */
package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.core.feature.address.model.Address

internal suspend fun AddressViewModel.emitAllAddresses(data: List<Address>) {
    repository.emitAllAddressState(data)
}
