/*
 * Deletes one of the signed-in user's addresses on the server. A "Success" status removes it from
 * the repository's address list and from the local database table. The outcome goes to the caller
 * as a Boolean and to the user as an alert.
 */
package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.commerce.feature.address.network.AddressNetwork
import com.seldaro.commerce.feature.alert.handler.AlertHandler
import com.seldaro.core.feature.address.network.DeleteAddressRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.address.AddressDatabaseTable
import kotlinx.coroutines.launch

fun AddressViewModel.deleteAddress(addressId: String, callBackResult: (Boolean) -> Unit) {
    val request = DeleteAddressRequest(
        addressId = addressId,
        userId = AuthHandler.shared().getUserId()
    )
    startLoading()

    AddressNetwork.shared().delete(request) { response ->
        stopLoading()
        // Only the exact string "Success" counts as success; a null response or any other status
        // takes the failure branch.
        if (response?.status == "Success") {
            scope.launch {
                // Drop the deleted address from the stored list
                val storedAddresses = repository.allAddress.value
                val tempList = storedAddresses.filter { it.id != addressId }
                repository.emitAllAddressState(tempList)
                AddressDatabaseTable().delete(addressId)
            }
            // Called right after the coroutine is launched, so the caller can get true before the
            // list and table updates finish.
            callBackResult(true)
            AlertHandler.shared().showSuccessAlert(
                "Done!",
                "Address deleted successfully"
            )
        } else {
            SeldaroLogger.e("AddressViewModel", "delete: null response or failed status")
            callBackResult(false)
            AlertHandler.shared().showAlert(
                "Oops!",
                "Something went wrong, please try after some time"
            )
        }
    }
}
