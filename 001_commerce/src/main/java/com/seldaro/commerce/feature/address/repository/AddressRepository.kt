/*
 * Holds shared address state as seven StateFlows. Each flow is read-only to the outside and
 * written through an internal suspend emit function. findById searches the current address list
 * synchronously, and clear puts every flow back to its starting value.
 */
package com.seldaro.commerce.feature.address.repository

import com.seldaro.core.feature.address.model.Address
import com.seldaro.core.feature.address.model.LocationCoordinate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

class AddressRepository {
    companion object {
        /**
         * Resolves the instance from the global Koin container on each call. Koin throws if no
         * definition for this type is registered.
         */
        fun shared(): AddressRepository = KoinPlatform.getKoin().get()
    }

    /**
     * Starts as an empty list, so findById returns null until emitAllAddressState supplies
     * addresses.
     */
    private val _allAddressState = MutableStateFlow<List<Address>>(ArrayList())
    val allAddress: StateFlow<List<Address>> = _allAddressState

    /**
     * A blank Address() is the default for this flow and the next three, both at start and after
     * clear.
     */
    private val _selectedBannerAddressState = MutableStateFlow(Address())
    val selectedBannerAddress: StateFlow<Address> = _selectedBannerAddressState

    private val _primaryAddressState = MutableStateFlow(Address())
    val primaryAddress: StateFlow<Address> = _primaryAddressState

    private val _primaryAddressEditingState = MutableStateFlow(Address())
    val primaryAddressEditing: StateFlow<Address> = _primaryAddressEditingState

    private val _newAddressState = MutableStateFlow(Address())
    val newAddress: StateFlow<Address> = _newAddressState

    private val _editAddressState = MutableStateFlow(Address())
    val editAddress: StateFlow<Address> = _editAddressState

    /**
     * Null means no location has been picked. It is both the starting value and what clear
     * restores.
     */
    private val _pickedLocationState = MutableStateFlow<LocationCoordinate?>(null)
    val pickedLocation: StateFlow<LocationCoordinate?> = _pickedLocationState

    /**
     * StateFlow.emit never suspends and skips a value equal to the current one, so re-emitting an
     * equal list does not notify collectors.
     */
    internal suspend fun emitAllAddressState(value: List<Address>) {
        _allAddressState.emit(value)
    }

    internal suspend fun emitSelectedBannerAddressState(value: Address) {
        _selectedBannerAddressState.emit(value)
    }

    internal suspend fun emitPrimaryAddressState(value: Address) {
        _primaryAddressState.emit(value)
    }

    internal suspend fun emitPrimaryAddressEditingState(value: Address) {
        _primaryAddressEditingState.emit(value)
    }

    internal suspend fun emitNewAddressState(value: Address) {
        _newAddressState.emit(value)
    }

    internal suspend fun emitEditAddressState(value: Address) {
        _editAddressState.emit(value)
    }

    internal suspend fun emitPickedLocationState(value: LocationCoordinate?) {
        _pickedLocationState.emit(value)
    }

    fun findById(id: String): Address? {
        // An empty id returns null before the search, so an address whose id is empty can never be
        // found.
        if (id.isEmpty()) return null
        // Reads the current snapshot. With duplicate ids the first one in list order wins, and an
        // id that is not present gives null.
        return _allAddressState.value.firstOrNull { it.id == id }
    }

    /**
     * Writes value directly, so this can be called outside a coroutine. Flows are reset one at a
     * time, so a collector watching several of them may briefly see a mix of old and reset values.
     */
    fun clear() {
        _allAddressState.value = ArrayList()
        _selectedBannerAddressState.value = Address()
        _primaryAddressState.value = Address()
        _primaryAddressEditingState.value = Address()
        _newAddressState.value = Address()
        _editAddressState.value = Address()
        _pickedLocationState.value = null
    }
}
