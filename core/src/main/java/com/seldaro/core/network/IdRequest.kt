package com.seldaro.core.network

import kotlinx.serialization.Serializable

/** A request that names one record by its id. */
@Serializable
data class IdRequest(val id: String = "")
