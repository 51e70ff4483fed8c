/*
 * Request and response bodies for promo banners and popup promotions. Create requests send every
 * field as a non-null string, while update requests make the editable fields nullable. Delete
 * requests need both id and businessId. Every response has status, message and payload; retrieve
 * responses hold a list that defaults to empty, and the others hold a nullable single record.
 */
package com.seldaro.core.feature.promotion.network

import com.seldaro.core.feature.promotion.model.PopupPromotion
import com.seldaro.core.feature.promotion.model.PromoBanner
import kotlinx.serialization.Serializable

/**
 * None of the fields is nullable, unlike in UpdatePromoBannerRequest.
 */
@Serializable
data class CreatePromoBannerRequest(val businessId: String = "", val title: String = "", val imageUrl: String = "", val position: String = "")

/** Fields left null are not sent, so the backend keeps their stored values. */
@Serializable
data class UpdatePromoBannerRequest(
    val id: String = "",
    val businessId: String = "",
    val title: String? = null,
    val imageUrl: String? = null,
    val position: String? = null,
)

/**
 * Filters banners by position as well as by business.
 */
@Serializable
data class RetrievePromoBannerRequest(val businessId: String = "", val position: String = "")

/**
 * Needs businessId as well as the banner id.
 */
@Serializable
data class DeletePromoBannerRequest(val id: String = "", val businessId: String = "")

@Serializable
data class CreatePopupPromotionRequest(val businessId: String = "", val title: String = "", val message: String = "", val triggerType: String = "")

/** Fields left null are not sent, so the backend keeps their stored values. */
@Serializable
data class UpdatePopupPromotionRequest(
    val id: String = "",
    val businessId: String = "",
    val title: String? = null,
    val message: String? = null,
    val triggerType: String? = null,
)

/**
 * Filters popups by trigger type as well as by business.
 */
@Serializable
data class RetrievePopupPromotionRequest(val businessId: String = "", val triggerType: String = "")

@Serializable
data class DeletePopupPromotionRequest(val id: String = "", val businessId: String = "")

@Serializable
data class CreatePromoBannerResponse(val status: String = "", val message: String = "", val payload: PromoBanner? = null)

@Serializable
data class UpdatePromoBannerResponse(val status: String = "", val message: String = "", val payload: PromoBanner? = null)

@Serializable
data class DeletePromoBannerResponse(val status: String = "", val message: String = "", val payload: PromoBanner? = null)

/**
 * An absent payload decodes as an empty list and is never null, unlike the nullable list payloads
 * of most other features' retrieve responses.
 */
@Serializable
data class RetrievePromoBannerResponse(val status: String = "", val message: String = "", val payload: List<PromoBanner> = emptyList())

@Serializable
data class CreatePopupPromotionResponse(val status: String = "", val message: String = "", val payload: PopupPromotion? = null)

@Serializable
data class UpdatePopupPromotionResponse(val status: String = "", val message: String = "", val payload: PopupPromotion? = null)

@Serializable
data class DeletePopupPromotionResponse(val status: String = "", val message: String = "", val payload: PopupPromotion? = null)

/**
 * Same empty-list default as RetrievePromoBannerResponse, for popups.
 */
@Serializable
data class RetrievePopupPromotionResponse(val status: String = "", val message: String = "", val payload: List<PopupPromotion> = emptyList())
