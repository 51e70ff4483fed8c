package com.seldaro.core.feature.address.util

import com.seldaro.core.feature.address.model.Address

class AddressUtil {
    /** The address's non-blank parts on one line, comma separated; empty for no address. */
    fun getAddressToDisplayInSingleLine(address: Address?): String =
        if (address == null) ""
        else listOf(address.house, address.area, address.landMark, address.city, address.state,
            address.zipCode.takeIf { it != 0L }?.toString().orEmpty())
            .filter { it.isNotBlank() }.joinToString(", ")
}
