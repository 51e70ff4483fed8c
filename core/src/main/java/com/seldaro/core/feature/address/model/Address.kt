package com.seldaro.core.feature.address.model

import kotlinx.serialization.Serializable

/** A point as the backend keeps it: a type and its coordinates (longitude, latitude). */
@Serializable
data class LocationCoordinate(val type: String = "Point", val coordinates: List<Double> = emptyList())

/** A user's or a business's address; [isPrimary] is 1 for the primary address. */
@Serializable
data class Address(
    val id: String = "",
    val userId: String = "",
    val businessId: String = "",
    val name: String = "",
    val house: String = "",
    val landMark: String = "",
    val area: String = "",
    val city: String = "",
    val state: String = "",
    val country: String = "",
    val zipCode: Long = 0,
    val mobile: String = "",
    val dialCode: String = "",
    val location: LocationCoordinate = LocationCoordinate(),
    val isPrimary: Int = 0,
)
