package com.seldaro.core.feature.payment.model

import kotlinx.serialization.Serializable

/** A payment record as the backend answers it. */
@Serializable
data class Payment(val id: String = "")
