package com.seldaro.core.feature.address.model

import kotlinx.serialization.Serializable

/** A postal address (the fields the invoice and receipt headers show). */
@Serializable
data class Address(
    val id: String = "",
    val house: String = "",
    val area: String = "",
    val landMark: String = "",
    val city: String = "",
    val state: String = "",
    val zipCode: String = "",
)

@Serializable
data class LocationCoordinate(val latitude: Double = 0.0, val longitude: Double = 0.0)
