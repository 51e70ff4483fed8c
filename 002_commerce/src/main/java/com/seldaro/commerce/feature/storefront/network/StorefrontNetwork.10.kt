package com.seldaro.commerce.feature.storefront.network

import com.seldaro.core.feature.storefront.model.CategoryItem
import com.seldaro.core.feature.storefront.model.FeaturedContent
import com.seldaro.core.feature.storefront.model.ProductListItem
import com.seldaro.core.network.AppJson

// Parsers that turn storefront response bodies into models.
class StorefrontNetwork : IStorefrontNetwork {

    private val json = AppJson.json

    /**
     * Page bodies are mapped without an envelope status check; malformed JSON makes
     * decodeFromString throw instead of returning an empty list.
     */
    private fun parseStoreProducts(body: String): List<ProductListItem> =
        json.decodeFromString<StorefrontPage<StorefrontProductWire>>(body).payload.map { it.toModel() }

    /**
     * A null payload from successPayloadOrNull stays null and skips toModel.
     */
    private fun parseProductDetail(body: String): ProductListItem? =
        json.decodeFromString<StorefrontEnvelope<StorefrontProductWire>>(body)
            .successPayloadOrNull("getProductDetail")
            ?.toModel()

    /**
     * Categories decode directly into CategoryItem, so there is no toModel step.
     */
    private fun parseCategories(body: String): List<CategoryItem>? =
        json.decodeFromString<StorefrontEnvelope<List<CategoryItem>>>(body)
            .successPayloadOrNull("getCategories")

    private fun parseSearchProducts(body: String): List<ProductListItem> =
        json.decodeFromString<StorefrontPage<StorefrontProductWire>>(body).payload.map { it.toModel() }

    private fun parseFeatured(body: String): FeaturedContent? =
        json.decodeFromString<StorefrontEnvelope<StorefrontFeaturedWire>>(body)
            .successPayloadOrNull("getFeatured")
            ?.toModel()
}
