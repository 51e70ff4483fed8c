/*
 * Replaces the repository's whole address list with the given one.
 */
package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.core.feature.address.model.Address

internal suspend fun AddressViewModel.emitAllBusinessAddresses(addresses: List<Address>) {
    repository.emitAllAddressState(addresses)
}
