/*
 * Declares asynchronous fulfillment calls: each takes a request object and returns nothing
 * directly, handing a nullable response to the onResult callback instead. The create, update and
 * retrieve operations each have their own response type. The four stage operations (pick, pack,
 * ship, deliver) all report through UpdateFulfillmentResponse.
 */
package com.seldaro.commerce.feature.fulfillment.network

import com.seldaro.core.feature.fulfillment.network.CreateFulfillmentRequest
import com.seldaro.core.feature.fulfillment.network.CreateFulfillmentResponse
import com.seldaro.core.feature.fulfillment.network.DeliverOrderRequest
import com.seldaro.core.feature.fulfillment.network.PackItemsRequest
import com.seldaro.core.feature.fulfillment.network.PickItemsRequest
import com.seldaro.core.feature.fulfillment.network.RetrieveFulfillmentRequest
import com.seldaro.core.feature.fulfillment.network.RetrieveFulfillmentResponse
import com.seldaro.core.feature.fulfillment.network.ShipOrderRequest
import com.seldaro.core.feature.fulfillment.network.UpdateFulfillmentRequest
import com.seldaro.core.feature.fulfillment.network.UpdateFulfillmentResponse

/**
 * The interface defining fulfillment network operations.
 */
interface IFulfillmentNetwork {
    /**
     * The result arrives through onResult, not a return value, so callers must handle the response
     * inside the callback and allow for null, which the type permits.
     */
    fun create(
        request: CreateFulfillmentRequest,
        onResult: (CreateFulfillmentResponse?) -> Unit
    )

    fun update(
        request: UpdateFulfillmentRequest,
        onResult: (UpdateFulfillmentResponse?) -> Unit
    )

    fun retrieve(
        request: RetrieveFulfillmentRequest,
        onResult: (RetrieveFulfillmentResponse?) -> Unit
    )

    /**
     * Shares UpdateFulfillmentResponse with update, so one callback can handle update and every
     * stage operation below.
     */
    fun pickItems(
        request: PickItemsRequest,
        onResult: (UpdateFulfillmentResponse?) -> Unit
    )

    fun packItems(
        request: PackItemsRequest,
        onResult: (UpdateFulfillmentResponse?) -> Unit
    )

    fun shipOrder(
        request: ShipOrderRequest,
        onResult: (UpdateFulfillmentResponse?) -> Unit
    )

    fun deliverOrder(
        request: DeliverOrderRequest,
        onResult: (UpdateFulfillmentResponse?) -> Unit
    )
}
