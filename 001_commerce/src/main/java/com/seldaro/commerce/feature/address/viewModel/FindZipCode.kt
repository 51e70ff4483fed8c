/*
 * Looks up zip codes that match a typed value within the app's configured country code. The
 * matches go to a callback from a coroutine in the view model's scope.
 */
package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.commerce.feature.address.network.AddressNetwork
import com.seldaro.core.app.AppConfig
import com.seldaro.core.feature.address.network.FindZipCodeRequest
import com.seldaro.core.feature.address.network.PinCode
import kotlinx.coroutines.launch

fun AddressViewModel.lookUpZipCodes(value: String, callBackResult: (List<PinCode>) -> Unit) {
    val countryCode = AppConfig.shared().countryCode
    val request = FindZipCodeRequest(value, countryCode)

    AddressNetwork.shared().findPinCode(request) { response ->
        scope.launch {
            val payload = response?.payload
            // A null response, a null payload and an empty payload all give an empty list, so the
            // callback never receives null.
            if (payload.isNullOrEmpty()) {
                callBackResult(mutableListOf())
            } else {
                callBackResult(payload)
            }
        }
    }
}
