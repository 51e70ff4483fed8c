/*
 * Request and response bodies for returns: create and action calls return one ReturnRequest, and
 * retrieve returns a nullable list.
 */
package com.seldaro.core.feature.returns.network

import com.seldaro.core.feature.returns.model.ReturnRequest
import com.seldaro.core.feature.returns.status.ReturnStatus
import kotlinx.serialization.Serializable

/**
 * status defaults to REQUESTED, matching ReturnRequest.
 */
@Serializable
data class CreateReturnRequestBody(
    val orderId: String = "",
    val businessId: String = "",
    val reason: String = "",
    val status: ReturnStatus = ReturnStatus.REQUESTED,
)

@Serializable
data class RetrieveReturnRequestBody(val businessId: String = "", val orderId: String = "")

/**
 * status is nullable here, unlike in ReturnRequest, so a request without it decodes to null.
 */
@Serializable
data class ReturnActionRequest(val id: String = "", val status: ReturnStatus? = null)

@Serializable
data class CreateReturnResponse(val status: String = "", val message: String = "", val payload: ReturnRequest? = null)

@Serializable
data class RetrieveReturnResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ReturnRequest>? = null,
)

@Serializable
data class ReturnActionResponse(val status: String = "", val message: String = "", val payload: ReturnRequest? = null)
