/*
 * Declares a callback-based contract for managing digital products and their deliveries: create,
 * fetch, list, update and delete products, then deliver them, fetch or list deliveries and record
 * downloads. Each call takes a request object and reports a nullable response through onResult, so
 * callers must handle a null result. Product operations answer with product responses, while
 * delivery operations answer with delivery responses.
 */
package com.seldaro.commerce.feature.digital.network

import com.seldaro.core.feature.digital.network.CreateDigitalProductRequest
import com.seldaro.core.feature.digital.network.DeleteDigitalProductRequest
import com.seldaro.core.feature.digital.network.DeliverDigitalProductRequest
import com.seldaro.core.feature.digital.network.DigitalDeliveryListResponse
import com.seldaro.core.feature.digital.network.DigitalDeliveryResponse
import com.seldaro.core.feature.digital.network.DigitalProductListResponse
import com.seldaro.core.feature.digital.network.DigitalProductResponse
import com.seldaro.core.feature.digital.network.RecordDownloadRequest
import com.seldaro.core.feature.digital.network.RetrieveAllDigitalDeliveriesRequest
import com.seldaro.core.feature.digital.network.RetrieveAllDigitalProductsRequest
import com.seldaro.core.feature.digital.network.RetrieveDigitalDeliveryRequest
import com.seldaro.core.feature.digital.network.RetrieveDigitalProductRequest
import com.seldaro.core.feature.digital.network.UpdateDigitalProductRequest

interface IDigitalProductCommerceNetwork {
    fun create(
        request: CreateDigitalProductRequest,
        onResult: (DigitalProductResponse?) -> Unit
    )

    fun retrieve(
        request: RetrieveDigitalProductRequest,
        onResult: (DigitalProductResponse?) -> Unit
    )

    fun retrieveAll(
        request: RetrieveAllDigitalProductsRequest,
        onResult: (DigitalProductListResponse?) -> Unit
    )

    fun update(
        request: UpdateDigitalProductRequest,
        onResult: (DigitalProductResponse?) -> Unit
    )

    /**
     * Delete also answers with a DigitalProductResponse rather than a separate result type.
     */
    fun delete(
        request: DeleteDigitalProductRequest,
        onResult: (DigitalProductResponse?) -> Unit
    )

    fun deliver(
        request: DeliverDigitalProductRequest,
        onResult: (DigitalDeliveryResponse?) -> Unit
    )

    fun retrieveDelivery(
        request: RetrieveDigitalDeliveryRequest,
        onResult: (DigitalDeliveryResponse?) -> Unit
    )

    fun retrieveAllDeliveries(
        request: RetrieveAllDigitalDeliveriesRequest,
        onResult: (DigitalDeliveryListResponse?) -> Unit
    )

    /**
     * Recording a download answers with a DigitalDeliveryResponse, the same type that deliver and
     * retrieveDelivery return.
     */
    fun recordDownload(
        request: RecordDownloadRequest,
        onResult: (DigitalDeliveryResponse?) -> Unit
    )
}
