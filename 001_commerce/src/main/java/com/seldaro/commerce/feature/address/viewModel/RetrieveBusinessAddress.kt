/*
 * Starts a network fetch of one business's addresses, shows the loading indicator until the reply
 * arrives, and passes the result on to the fetched-addresses handler.
 */
package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.commerce.feature.address.network.AddressNetwork
import com.seldaro.core.feature.address.network.RetrieveAddressRequest
import com.seldaro.core.log.SeldaroLogger

/**
 * Retrieve all addresses for a business and cache via database table.
 */
internal fun AddressViewModel.retrieveBusinessAddress(businessId: String, callback: () -> Unit) {
    val data = RetrieveAddressRequest(businessId, "", "")
    startLoading()
    AddressNetwork.shared().retrieve(data) { response ->
        stopLoading()
        val payload = response?.payload
        // A missing response or payload is only logged and does not end the method early; the null
        // is still passed on.
        if (payload == null) {
            SeldaroLogger.e("AddressViewModel", "retrieveBusinessAddress: null response or payload")
        }
        onBusinessAddressesFetched(businessId, payload, callback)
    }
}
