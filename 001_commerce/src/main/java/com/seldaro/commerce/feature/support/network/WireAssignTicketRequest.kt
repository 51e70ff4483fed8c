/*
 * Serializable request body holding only the assignedTo value, read and written through
 * kotlinx.serialization.
 */
package com.seldaro.commerce.feature.support.network

import kotlinx.serialization.Serializable

@Serializable
data class WireAssignTicketRequest(val assignedTo: String = "")
