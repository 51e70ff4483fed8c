package com.seldaro.commerce.feature.address.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.feature.address.handler.AddressHandler
import com.seldaro.commerce.feature.address.network.AddressNetwork
import com.seldaro.commerce.feature.address.repository.AddressRepository
import com.seldaro.commerce.feature.alert.handler.AlertHandler
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.address.model.Address
import com.seldaro.core.feature.address.model.LocationCoordinate
import com.seldaro.core.feature.address.network.CreateAddressRequest
import com.seldaro.core.feature.address.network.PinCode
import com.seldaro.core.feature.address.network.RetrieveAddressRequest
import com.seldaro.core.feature.address.network.UpdateAddressRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.store.UserDefaults
import com.seldaro.storage.table.address.AddressDatabaseTable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Handles address operations: creating, editing, deleting, retrieving, and primary address selection.
 *
 * - Observes and updates the new/edit/primary/picked address state via [AddressRepository]
 * - Loads addresses from the local DB (AddressDatabaseTable)
 * - Integrates with AuthHandler for user context and AlertHandler for UI feedback
 */
class AddressViewModel: AppViewModel() {

    /**
     * Resolved once when the view model is constructed, so AddressRepository must already be
     * registered with SeldaroKoin at that point.
     */
    internal val repository: AddressRepository = SeldaroKoin.get()

    // Exposes the list of all addresses for the current user
    val allAddress: StateFlow<List<Address>>
        get() = repository.allAddress

    // Exposes the currently selected banner address
    val selectedBannerAddress: StateFlow<Address>
        get() = repository.selectedBannerAddress

    // Exposes the user's primary address
    val primaryAddress: StateFlow<Address>
        get() = repository.primaryAddress

    // Exposes the primary address being edited
    val primaryAddressEditing: StateFlow<Address>
        get() = repository.primaryAddressEditing

    // Exposes the new address being created
    val newAddress: StateFlow<Address>
        get() = repository.newAddress

    // Exposes the address being edited
    val editAddress: StateFlow<Address>
        get() = repository.editAddress

    // Exposes the picked location
    val pickedLocation: StateFlow<LocationCoordinate?>
        get() = repository.pickedLocation

    /**
     * Sets the new address in the repository.
     * @param address The address to set.
     */
    fun setNewAddress(address: Address) {
        scope.launch {
            repository.emitNewAddressState(address)
        }
    }

    /**
     * Sets the address to be edited in the repository.
     * @param address The address to edit.
     */
    fun setEditAddress(address: Address) {
        scope.launch {
            repository.emitEditAddressState(address)
        }
    }

    /**
     * Resets the location of the new address and emits the picked location.
     * @param locationCoordinate The picked location or null.
     */
    fun setPickedLocation(locationCoordinate: LocationCoordinate?) {
        scope.launch {
            // The new address's own location is reset to an empty LocationCoordinate even when a
            // non-null coordinate is picked. The picked value is held only in pickedLocation, and
            // it is emitted after the reset.
            val address = this@AddressViewModel.newAddress.value.copy(
                location = LocationCoordinate()
            )
            repository.emitNewAddressState(address)
            repository.emitPickedLocationState(locationCoordinate)
        }
    }

    /**
     * Sets the house number for the new address.
     * @param value The house number.
     */
    fun setHouseNumberForNewAddress(value: String) {
        scope.launch {
            // editAddress and newAddress values are read inside the launched coroutine, so each
            // copy starts from the state current when the coroutine runs, not from the state at
            // call time.
            val address = this@AddressViewModel.newAddress.value.copy(
                house = value
            )
            repository.emitNewAddressState(address)
        }
    }

    /**
     * Sets the area for the new address.
     * @param value The area name.
     */
    fun setAreaForNewAddress(value: String) {
        scope.launch {
            val address = this@AddressViewModel.newAddress.value.copy(
                area = value
            )
            repository.emitNewAddressState(address)
        }
    }

    /**
     * Sets the landmark for the new address.
     * @param value The landmark.
     */
    fun setLandmarkForNewAddress(value: String) {
        scope.launch {
            val address = this@AddressViewModel.newAddress.value.copy(
                landMark = value
            )
            repository.emitNewAddressState(address)
        }
    }

    /**
     * Sets the pin code for the new address.
     * @param value The pin code (string convertible to Long).
     */
    fun setPinCodeForNewAddress(value: String) {
        scope.launch {
            try {
                val address = this@AddressViewModel.newAddress.value.copy(
                    zipCode = value.toLong()
                )
                repository.emitNewAddressState(address)
            } catch (e: Exception) {
                // Rethrowing keeps coroutine cancellation working. Any other failure, such as a
                // NumberFormatException from toLong() on "", "56a" or a value beyond Long range,
                // is dropped, and newAddress keeps its previous zipCode.
                if (e is CancellationException) throw e
            }
        }
    }

    /**
     * Sets the city for the new address.
     * @param value The city name.
     */
    fun setCityForNewAddress(value: String) {
        scope.launch {
            val address = this@AddressViewModel.newAddress.value.copy(
                city = value
            )
            repository.emitNewAddressState(address)
        }
    }

    /**
     * Sets the state for the new address.
     * @param value The state name.
     */
    fun setStateForNewAddress(value: String) {
        scope.launch {
            val address = this@AddressViewModel.newAddress.value.copy(
                state = value
            )
            repository.emitNewAddressState(address)
        }
    }

    /**
     * Sets the mobile number for the new address.
     * @param value The mobile number.
     */
    fun setMobileForNewAddress(value: String) {
        scope.launch {
            val address = this@AddressViewModel.newAddress.value.copy(
                mobile = value
            )
            repository.emitNewAddressState(address)
        }
    }

    /**
     * Sets the dial code for the new address.
     * @param value The dial code.
     */
    fun setDialCodeForNewAddress(value: String) {
        scope.launch {
            val address = this@AddressViewModel.newAddress.value.copy(
                dialCode = value
            )
            repository.emitNewAddressState(address)
        }
    }

    /**
     * Sets the mobile number for the address being edited.
     * @param value The mobile number.
     */
    fun setMobileForEditAddress(value: String) {
        scope.launch {
            var address = this@AddressViewModel.editAddress.value.copy(
                mobile = value
            )
            // Edit-address setters pass the copy through preserveBase with the current editAddress
            // as the argument before emitting. New-address setters skip this step.
            address = address.preserveBase(this@AddressViewModel.editAddress.value)
            repository.emitEditAddressState(address)
        }
    }

    /**
     * Sets the dial code for the address being edited.
     * @param value The dial code.
     */
    fun setDialCodeForEditAddress(value: String) {
        scope.launch {
            var address = this@AddressViewModel.editAddress.value.copy(
                dialCode = value
            )
            address = address.preserveBase(this@AddressViewModel.editAddress.value)
            repository.emitEditAddressState(address)
        }
    }

    /**
     * Sets the primary address for the customer, selecting it from all addresses.
     * - If already primary, emits to primaryAddress state
     * - Otherwise, emits to editAddress
     */
    fun setPrimaryAddressForCustomer() {
        // Selection runs synchronously on the current allAddress list. A null result changes no
        // state.
        val primary = AddressHandler.shared().selectPrimaryAddress(allAddress.value)
        if (primary != null) {
            // isPrimary is an Int flag, and only 1 counts as primary. Any other selected address
            // goes to the edit state instead of the primary state.
            if (primary.isPrimary == 1) {
                scope.launch {
                    repository.emitPrimaryAddressState(primary)
                }
            } else {
                scope.launch {
                    repository.emitEditAddressState(primary)
                }
            }
        }
    }

    /**
     * Loads the primary address from persistent storage.
     * @param callback Called with the loaded address (or null).
     */
    fun loadPrimaryAddress(callback: (Address?) -> Unit) {
        // "PrimaryAddress" is the same key setPrimaryAddress writes, as JSON from the same
        // decoder. An empty result means nothing has been stored yet.
        val addressString = UserDefaults.shared().retrieve("PrimaryAddress")
        if (addressString.isNotEmpty()) {
            // Load primary address from json
            val address = getJsonDecoder().decodeFromString<Address>(addressString)
            scope.launch {
                repository.emitPrimaryAddressState(address)
            }
            // The callback gets the decoded address directly. It does not wait for the launched
            // emit into primaryAddress.
            callback(address)
        } else {
            callback(null)
        }
    }

    /**
     * Sets the primary address and persists it.
     * @param value The address to set as primary (null does nothing).
     * @param callback Called after the address is set.
     */
    fun setPrimaryAddress(value: Address?, callback: () -> Unit = {}) {
        // A null value stores nothing, emits nothing and never invokes the callback.
        if (value != null) {
            UserDefaults.shared()
                .store("PrimaryAddress", getJsonDecoder().encodeToString(value))
        }
        if (value != null) {
            // The callback runs 50 ms after the primary address is emitted, not straight away.
            scope.launch {
                repository.emitPrimaryAddressState(value)
                delay(50)
                callback()
            }
        }
    }

    /**
     * Sets the zip code for the primary address being edited.
     * @param value The zip code (string convertible to Long).
     */
    fun setPrimaryAddressZipCode(value: String) {
        // An empty field returns before any coroutine starts. Other non-numeric input reaches
        // toLong() and is swallowed by the catch below, so primaryAddressEditing keeps its last
        // zipCode.
        if (value.isEmpty()) return
        scope.launch {
            try {
                val address = this@AddressViewModel.primaryAddressEditing.value.copy(
                    zipCode = value.toLong()
                )
                repository.emitPrimaryAddressEditingState(address)
            } catch (e: Exception) {
                // Cancellation is rethrown. A parse failure leaves the editing state untouched.
                if (e is CancellationException) throw e
            }
        }
    }

    /**
     * Creates a new address on the server.
     * @param callback Called with true if created, false otherwise.
     */
    fun create(callback: (Boolean) -> Unit = {}) {
        scope.launch {
            // The user id is used for both owner and creator. Every address field is read from
            // newAddress as it stands when this coroutine runs.
            val request = CreateAddressRequest(
                userId = AuthHandler.shared().getUserId(),
                createdBy = AuthHandler.shared().getUserId(),
                name = this@AddressViewModel.newAddress.value.name,
                zipCode = this@AddressViewModel.newAddress.value.zipCode,
                country = this@AddressViewModel.newAddress.value.country,
                state = this@AddressViewModel.newAddress.value.state,
                city = this@AddressViewModel.newAddress.value.city,
                area = this@AddressViewModel.newAddress.value.area,
                landMark = this@AddressViewModel.newAddress.value.landMark,
                house = this@AddressViewModel.newAddress.value.house,
                mobile = this@AddressViewModel.newAddress.value.mobile,
                dialCode = this@AddressViewModel.newAddress.value.dialCode,
                location = this@AddressViewModel.newAddress.value.location
            )
            startLoading()
            AddressNetwork.shared().create(request) {
                // Loading stops before branching, so it ends on both the failure path and the
                // success path.
                stopLoading()
                val entity = it?.payload
                // isNullOrEmpty on entity?.id covers a null response, a null payload, and a null
                // or empty id. Only a non-empty id counts as success.
                if (entity?.id.isNullOrEmpty()) {
                    SeldaroLogger.e("AddressViewModel", "create: null response or payload")
                    callback(false)
                    AlertHandler.shared().showAlert(
                        "Oops!",
                        "Something went wrong, please try after some time"
                    )
                } else {
                    // callback(true) fires before onAddressCreated has run, since that work is
                    // launched separately.
                    callback(true)
                    scope.launch {
                        // The !! cannot fail here, because a non-empty id implies entity is
                        // non-null.
                        emitCreatedAddress(entity!!)
                    }
                    AlertHandler.shared()
                        .showAlert("Congrats!", "Address created successfully")
                }
            }
        }
    }

    /**
     * Creates a new address for the current business on the server.
     */
    fun createBusinessAddress() {
        scope.launch {
            // Unlike create(), this request carries businessId and leaves out mobile and dialCode.
            val request = CreateAddressRequest(
                userId = AuthHandler.shared().getUserId(),
                businessId = BusinessHandler.shared().getMyBusinessId(),
                createdBy = AuthHandler.shared().getUserId(),
                name = this@AddressViewModel.newAddress.value.name,
                zipCode = this@AddressViewModel.newAddress.value.zipCode,
                country = this@AddressViewModel.newAddress.value.country,
                state = this@AddressViewModel.newAddress.value.state,
                city = this@AddressViewModel.newAddress.value.city,
                area = this@AddressViewModel.newAddress.value.area,
                landMark = this@AddressViewModel.newAddress.value.landMark,
                house = this@AddressViewModel.newAddress.value.house,
                location = this@AddressViewModel.newAddress.value.location
            )
            startLoading()
            AddressNetwork.shared().create(request) {
                stopLoading()
                val entity = it?.payload
                // Same success rule as create(). This variant has no callback, so callers learn
                // the outcome only through the alert.
                if (entity?.id.isNullOrEmpty()) {
                    SeldaroLogger.e("AddressViewModel", "createBusinessAddress: null response or payload")
                    AlertHandler.shared().showAlert(
                        "Oops!",
                        "Something went wrong, please try after some time"
                    )
                } else {
                    scope.launch {
                        emitCreatedBusinessAddress(entity!!)
                    }
                    AlertHandler.shared()
                        .showAlert("Congrats!", "Address created successfully")
                }
            }
        }
    }

    /**
     * Deletes an address by its ID.
     * @param addressId The ID of the address to delete.
     * @param callback Called with true if the address was deleted.
     */
    fun delete(addressId: String, callback: (Boolean) -> Unit = {}) {
        scope.launch {
            deleteAddress(addressId, callback)
        }
    }

    /**
     * Retrieves all addresses for the current user from the server.
     * @param callback Called after processing.
     */
    fun retrieve(callback: () -> Unit = {}) {
        // The local DB load and the network request both start asynchronously, so the locally
        // stored list may be published before the server result arrives.
        loadAllAddressForUser()
        scope.launch {
            val request = RetrieveAddressRequest(
                id = "",
                userId = AuthHandler.shared().getUserId()
            )
            startLoading()
            AddressNetwork.shared().retrieve(request) { response ->
                stopLoading()
                val addresses = response?.payload
                if (addresses == null) {
                    SeldaroLogger.e("AddressViewModel", "retrieve: null response or payload")
                }
                // A null payload is still passed on after logging, so the handler and the callback
                // run on failure too.
                onAddressesFetched(addresses, callback)
            }
        }
    }

    /**
     * Called when addresses have been fetched from the server.
     * @param payload The list of addresses fetched from the server.
     * @param callback Called after processing.
     */
    internal fun onAddressesFetched(
        payload: List<Address>?,
        callback: () -> Unit = {}
    ) {
        scope.launch {
            handleFetchedAddresses(payload, callback)
        }
    }

    /**
     * Looks up zip codes for a given query.
     * @param value The query string for zip code lookup.
     * @param callback Called with the list of matching pin codes.
     */
    fun findZipCode(value: String, callback: (List<PinCode>) -> Unit = {}) {
        // Looking up a zip code also starts a reload of the user's addresses from the local DB.
        loadAllAddressForUser()
        scope.launch {
            lookUpZipCodes(value, callback)
        }
    }

    /**
     * Loads all addresses for the current user from the local DB.
     */
    fun loadAllAddressForUser() {
        scope.launch {
            // The DB result comes back through a callback and is relaunched in scope so that
            // onAddressesLoaded runs as a coroutine of this view model.
            AddressDatabaseTable().retrieveForUser(AuthHandler.shared().getUserId()) {
                scope.launch {
                    emitAllAddresses(it)
                }
            }
        }
    }

    /**
     * Retrieves all addresses for a business from the server.
     * @param businessId The business ID.
     * @param callback Called after processing.
     */
    fun retrieveBusinessAddress(businessId: String, callback: () -> Unit = {}) {
        loadAllAddressForBusiness(businessId)
        scope.launch {
            val request = RetrieveAddressRequest(
                id = "",
                businessId = businessId,
                userId = null
            )
            startLoading()
            AddressNetwork.shared().retrieve(request) { response ->
                stopLoading()
                val addresses = response?.payload
                if (addresses == null) {
                    SeldaroLogger.e("AddressViewModel", "retrieveBusinessAddress: null response or payload for business=$businessId")
                }
                // Runs on null payloads as well, with the same pass-through rule as retrieve().
                onBusinessAddressesFetched(businessId, addresses, callback)
            }
        }
    }

    /**
     * Called when business addresses have been fetched from the server.
     * @param businessId The business ID.
     * @param payload The list of addresses fetched from the server.
     * @param callback Called after processing.
     */
    internal fun onBusinessAddressesFetched(
        businessId: String,
        payload: List<Address>?,
        callback: () -> Unit = {}
    ) {
        scope.launch {
            handleFetchedBusinessAddresses(payload, businessId, callback)
        }
    }

    /**
     * Loads all addresses for a business from the local DB.
     * @param businessId The business ID.
     */
    fun loadAllAddressForBusiness(businessId: String) {
        scope.launch {
            loadBusinessAddresses(businessId)
        }
    }

    /**
     * Sets the house number for the address being edited.
     * @param value The house number.
     */
    fun setHouseNumberEditAddress(value: String) {
        scope.launch {
            var address = this@AddressViewModel.editAddress.value.copy(
                house = value
            )
            address = address.preserveBase(this@AddressViewModel.editAddress.value)
            repository.emitEditAddressState(address)
        }
    }

    /**
     * Sets the area for the address being edited.
     * @param value The area name.
     */
    fun setAreaForEditAddress(value: String) {
        scope.launch {
            var address = this@AddressViewModel.editAddress.value.copy(
                area = value
            )
            address = address.preserveBase(this@AddressViewModel.editAddress.value)
            repository.emitEditAddressState(address)
        }
    }

    /**
     * Sets the landmark for the address being edited.
     * @param value The landmark.
     */
    fun setLandmarkForEditAddress(value: String) {
        scope.launch {
            var address = this@AddressViewModel.editAddress.value.copy(
                landMark = value
            )
            address = address.preserveBase(this@AddressViewModel.editAddress.value)
            repository.emitEditAddressState(address)
        }
    }

    /**
     * Sets the pin code for the address being edited.
     * @param value The pin code (string convertible to Long).
     */
    fun setPinCodeForEditAddress(value: String) {
        scope.launch {
            try {
                var address = this@AddressViewModel.editAddress.value.copy(
                    zipCode = value.toLong()
                )
                address = address.preserveBase(this@AddressViewModel.editAddress.value)
                repository.emitEditAddressState(address)
            } catch (e: Exception) {
                // Same rule as the new-address pin code: cancellation propagates, and unparsable
                // input leaves editAddress as it was.
                if (e is CancellationException) throw e
            }
        }
    }

    /**
     * Sets the city for the address being edited.
     * @param value The city name.
     */
    fun setCityForEditAddress(value: String) {
        scope.launch {
            var address = this@AddressViewModel.editAddress.value.copy(
                city = value
            )
            address = address.preserveBase(this@AddressViewModel.editAddress.value)
            repository.emitEditAddressState(address)
        }
    }

    /**
     * Sets the state for the address being edited.
     * @param value The state name.
     */
    fun setStateForEditAddress(value: String) {
        scope.launch {
            var address = this@AddressViewModel.editAddress.value.copy(
                state = value
            )
            address = address.preserveBase(this@AddressViewModel.editAddress.value)
            repository.emitEditAddressState(address)
        }
    }

    /**
     * Sets the primary status for the address being edited.
     * @param value True to set as primary, false to unset.
     */
    fun setStatePrimaryEditAddress(value: Boolean) {
        scope.launch {
            applyPrimaryEditState(value)
        }
    }

    /**
     * Updates the address being edited on the server.
     */
    fun update() {
        scope.launch {
            // Fields, including isPrimary, are taken from editAddress as it stands when this
            // coroutine runs. The current user is recorded as updater.
            val request = UpdateAddressRequest(
                id = this@AddressViewModel.editAddress.value.id,
                userId = AuthHandler.shared().getUserId(),
                updatedBy = AuthHandler.shared().getUserId(),
                name = this@AddressViewModel.editAddress.value.name,
                zipCode = this@AddressViewModel.editAddress.value.zipCode,
                country = this@AddressViewModel.editAddress.value.country,
                state = this@AddressViewModel.editAddress.value.state,
                city = this@AddressViewModel.editAddress.value.city,
                area = this@AddressViewModel.editAddress.value.area,
                landMark = this@AddressViewModel.editAddress.value.landMark,
                house = this@AddressViewModel.editAddress.value.house,
                mobile = this@AddressViewModel.editAddress.value.mobile,
                dialCode = this@AddressViewModel.editAddress.value.dialCode,
                location = this@AddressViewModel.editAddress.value.location,
                isPrimary = this@AddressViewModel.editAddress.value.isPrimary
            )
            startLoading()
            AddressNetwork.shared().update(request) {
                stopLoading()
                // Only a status of exactly "Success" counts as success. A null response also takes
                // the failure branch.
                if (it?.status != "Success") {
                    AlertHandler.shared().showAlert(
                        "Oops!",
                        "Something went wrong, please try after some time"
                    )
                } else {
                    scope.launch {
                        // The update is treated as done only on the success branch. The failure
                        // branch leaves local state untouched.
                        onAddressUpdated()
                    }
                    AlertHandler.shared()
                        .showSuccessAlert("Done!", "Address updated successfully")
                }
            }
        }
    }
}
