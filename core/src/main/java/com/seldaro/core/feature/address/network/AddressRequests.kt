/*
 * Request and response bodies for the address calls and the zip code lookup; the responses carry a
 * status and a message, and all but the delete response carry a payload that stays null when
 * absent.
 */
package com.seldaro.core.feature.address.network

import com.seldaro.core.feature.address.model.Address
import com.seldaro.core.feature.address.model.LocationCoordinate
import kotlinx.serialization.Serializable

/**
 * Create carries both owner ids and createdBy, but no id and no isPrimary.
 */
@Serializable
data class CreateAddressRequest(
    val userId: String = "",
    val businessId: String = "",
    val createdBy: String = "",
    val name: String = "",
    val zipCode: Long = 0,
    val country: String = "",
    val state: String = "",
    val city: String = "",
    val area: String = "",
    val landMark: String = "",
    val house: String = "",
    val mobile: String = "",
    val dialCode: String = "",
    val location: LocationCoordinate = LocationCoordinate(),
)

@Serializable
data class CreateAddressResponse(val status: String = "", val message: String = "", val payload: Address? = null)

/**
 * Update names the address by id, carries updatedBy, has no businessId, and is the only request
 * here that sets isPrimary.
 */
@Serializable
data class UpdateAddressRequest(
    val id: String = "",
    val userId: String = "",
    val updatedBy: String = "",
    val name: String = "",
    val zipCode: Long = 0,
    val country: String = "",
    val state: String = "",
    val city: String = "",
    val area: String = "",
    val landMark: String = "",
    val house: String = "",
    val mobile: String = "",
    val dialCode: String = "",
    val location: LocationCoordinate = LocationCoordinate(),
    val isPrimary: Int = 0,
)

@Serializable
data class UpdateAddressResponse(val status: String = "", val message: String = "", val payload: Address? = null)

/** The addresses of a business or of a user; an empty field does not filter. */
@Serializable
data class RetrieveAddressRequest(val businessId: String? = null, val id: String = "", val userId: String? = null)

/**
 * A null payload and an empty list decode differently, so callers must handle both.
 */
@Serializable
data class RetrieveAddressResponse(val status: String = "", val message: String = "", val payload: List<Address>? = null)

/**
 * Delete names the address as addressId, not id as update and retrieve do.
 */
@Serializable
data class DeleteAddressRequest(val addressId: String = "", val userId: String = "")

@Serializable
data class DeleteAddressResponse(val status: String = "", val message: String = "")

/** The zip codes that begin with [zipCode] in the country [countryCode]. */
@Serializable
data class FindZipCodeRequest(val zipCode: String = "", val countryCode: String = "")

/**
 * zipCode is text here, while Address and the create and update requests hold it as a Long, so
 * moving a value from one to the other needs a conversion.
 */
@Serializable
data class PinCode(val zipCode: String = "", val area: String = "", val city: String = "", val state: String = "")

@Serializable
data class FindZipCodeResponse(val status: String = "", val message: String = "", val payload: List<PinCode>? = null)
