/*
 * Declares the network calls for returns: create, retrieve, and four actions on an existing
 * return. Each call takes a request body and reports back through a callback rather than returning
 * a value.
 */
package com.seldaro.commerce.feature.returns.network

import com.seldaro.core.feature.returns.network.CreateReturnRequestBody
import com.seldaro.core.feature.returns.network.CreateReturnResponse
import com.seldaro.core.feature.returns.network.RetrieveReturnRequestBody
import com.seldaro.core.feature.returns.network.RetrieveReturnResponse
import com.seldaro.core.feature.returns.network.ReturnActionRequest
import com.seldaro.core.feature.returns.network.ReturnActionResponse

interface IReturnNetwork {
    /**
     * The callback's response is nullable, so every caller must handle a null result.
     */
    fun create(request: CreateReturnRequestBody, onResult: (CreateReturnResponse?) -> Unit)
    fun retrieve(request: RetrieveReturnRequestBody, onResult: (RetrieveReturnResponse?) -> Unit)
    /**
     * Approve, reject, receive and refund all share one request type and one response type.
     */
    fun approve(request: ReturnActionRequest, onResult: (ReturnActionResponse?) -> Unit)
    fun reject(request: ReturnActionRequest, onResult: (ReturnActionResponse?) -> Unit)
    fun receive(request: ReturnActionRequest, onResult: (ReturnActionResponse?) -> Unit)
    fun refund(request: ReturnActionRequest, onResult: (ReturnActionResponse?) -> Unit)
}
