/*
 * Bodies for digital product calls. Create and update wrap a whole DigitalProduct, while
 * retrieval, delivery and download recording pass ids. Responses carry a product, a delivery or a
 * list of either, each null when absent.
 */
package com.seldaro.core.feature.digital.network

import com.seldaro.core.feature.digital.model.DigitalDelivery
import com.seldaro.core.feature.digital.model.DigitalProduct
import kotlinx.serialization.Serializable

/**
 * The default DigitalProduct() has a blank name, a blank fileUrl and a zero size, so it fails all
 * three checks in DigitalProductHandler.validate.
 */
@Serializable
data class CreateDigitalProductRequest(val product: DigitalProduct = DigitalProduct())

@Serializable
data class RetrieveDigitalProductRequest(val id: String = "")

@Serializable
data class RetrieveAllDigitalProductsRequest(val businessId: String = "")

@Serializable
data class UpdateDigitalProductRequest(val product: DigitalProduct = DigitalProduct())

@Serializable
data class DeleteDigitalProductRequest(val id: String = "")

@Serializable
data class DeliverDigitalProductRequest(val productId: String = "", val customerId: String = "")

@Serializable
data class RetrieveDigitalDeliveryRequest(val id: String = "")

@Serializable
data class RetrieveAllDigitalDeliveriesRequest(val productId: String = "", val customerId: String = "")

/**
 * Names only the delivery; the delivery's downloadCount is what DigitalProductHandler.canDownload
 * compares against maxDownloads.
 */
@Serializable
data class RecordDownloadRequest(val deliveryId: String = "")

@Serializable
data class DigitalProductResponse(val status: String = "", val message: String = "", val payload: DigitalProduct? = null)

@Serializable
data class DigitalProductListResponse(val status: String = "", val message: String = "", val payload: List<DigitalProduct>? = null)

@Serializable
data class DigitalDeliveryResponse(val status: String = "", val message: String = "", val payload: DigitalDelivery? = null)

@Serializable
data class DigitalDeliveryListResponse(val status: String = "", val message: String = "", val payload: List<DigitalDelivery>? = null)
