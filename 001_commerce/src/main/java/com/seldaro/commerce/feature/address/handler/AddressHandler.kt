package com.seldaro.commerce.feature.address.handler

import com.seldaro.commerce.feature.address.repository.AddressRepository
import com.seldaro.commerce.feature.address.viewModel.AddressViewModel
import com.seldaro.core.feature.address.model.Address
import com.seldaro.core.handler.DomainHandler

import org.koin.mp.KoinPlatform

class AddressHandler : DomainHandler<AddressViewModel>() {

    companion object {
        fun shared(): AddressHandler = KoinPlatform.getKoin().get()
    }

    /**
     * Resolved at construction, so AddressRepository must already be defined in Koin.
     */
    val repository: AddressRepository = KoinPlatform.getKoin().get()

    var onCreateResponse: ((Address) -> Unit)? = null
    var onUpdateResponse: ((Address) -> Unit)? = null
    var onDeleteResponse: ((Address) -> Unit)? = null

    fun isAddressValid(address: Address?): Boolean {
        if (address == null) return false
        // Zero zipCode counts as unset; no other fields are checked.
        return address.city.isNotEmpty() && address.zipCode != 0L
    }

    /**
     * Format address into a single-line string
     * @param address The address to format
     * @return Formatted address string
     */
    fun formatAddressOneLine(address: Address?): String {
        if (address == null) return ""

        // Empty parts are dropped, so there are no doubled spaces; house "A", area "B", city "C"
        // gives "A B C". zipCode is never included.
        return buildList {
            if (address.house.isNotEmpty()) add(address.house)
            if (address.landMark.isNotEmpty()) add(address.landMark)
            if (address.area.isNotEmpty()) add(address.area)
            if (address.city.isNotEmpty()) add(address.city)
            if (address.state.isNotEmpty()) add(address.state)
        }.joinToString(" ")
    }

    /**
     * Get the primary address from a list of addresses
     * @param addresses List of addresses to search
     * @return Primary address or first address, or null if list is empty
     */
    fun selectPrimaryAddress(addresses: List<Address>): Address? {
        // If several are flagged 1, the first wins; any other value counts as not primary.
        return addresses.find { it.isPrimary == 1 } ?: addresses.firstOrNull()
    }

    fun getPrimaryAddressForCustomer(): Address? {
        val primaryAddress = repository.allAddress.value.find { it.isPrimary == 1 }
        if (primaryAddress != null) return primaryAddress
        // The stored primaryAddress is used only when it has coordinates; empty coordinates mean
        // there is none.
        if (repository.primaryAddress.value.location.coordinates.isNotEmpty()) return repository.primaryAddress.value
        return null
    }
}
