/*
 * Serializable return request against one order, holding a reason and a ReturnStatus that is
 * REQUESTED when none is given.
 */
package com.seldaro.core.feature.returns.model

import com.seldaro.core.feature.returns.status.ReturnStatus
import kotlinx.serialization.Serializable

@Serializable
data class ReturnRequest(
    val id: String = "",
    val orderId: String = "",
    val businessId: String = "",
    val reason: String = "",
    val status: ReturnStatus = ReturnStatus.REQUESTED,
)
