/*
 * Request and response shapes for listing, creating, updating and deleting store offers; each
 * response wraps status, message and a nullable Offer payload, a list for retrieval.
 */
package com.seldaro.core.feature.inventory.offer.network

import com.seldaro.core.feature.inventory.offer.model.Offer
import kotlinx.serialization.Serializable

/**
 * Beyond business and store, retrieval takes featureObjectId, which Offer itself does not carry.
 */
@Serializable
data class RetrieveOfferRequest(val businessId: String = "", val storeId: String = "", val featureObjectId: String = "")

@Serializable
data class RetrieveOfferResponse(val status: String = "", val message: String = "", val payload: List<Offer>? = null)

/**
 * offerAmount and minimumAmount travel as strings, as in Offer; fileUrl and uniqueId are not part
 * of creation.
 */
@Serializable
data class CreateOfferRequest(
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
    val name: String = "",
    val offerAmount: String = "",
    val minimumAmount: String = "",
    val description: String = "",
)

@Serializable
data class CreateOfferResponse(val status: String = "", val message: String = "", val payload: Offer? = null)

/**
 * Identifies the offer by id but, like creation, carries no fileUrl or uniqueId.
 */
@Serializable
data class UpdateOfferRequest(
    val name: String = "",
    val id: String = "",
    val offerAmount: String = "",
    val minimumAmount: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
)

@Serializable
data class UpdateOfferResponse(val status: String = "", val message: String = "", val payload: Offer? = null)

@Serializable
data class DeleteOfferRequest(val id: String = "")

@Serializable
data class DeleteOfferResponse(val status: String = "", val message: String = "", val payload: Offer? = null)
