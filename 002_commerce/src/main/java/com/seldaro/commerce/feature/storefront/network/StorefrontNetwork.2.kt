package com.seldaro.commerce.feature.storefront.network

import com.seldaro.core.feature.storefront.model.CategoryItem
import com.seldaro.core.feature.storefront.model.FeaturedContent
import com.seldaro.core.feature.storefront.model.ProductListItem
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter

/**
 * Each call passes fetch a label, a decoder and the request; results arrive through onResult
 * rather than as a return value.
 */
class StorefrontNetwork : IStorefrontNetwork {

    override fun getProductDetail(productId: String, onResult: (ProductListItem) -> Unit) {
        fetch("getProductDetail", onResult, { decodeProductDetail(it) }) {
            seldaroClient.get(url("products", productId))
        }
    }

    override fun getCategories(businessId: String, onResult: (List<CategoryItem>) -> Unit) {
        fetch("getCategories", onResult, { decodeCategories(it) }) {
            seldaroClient.get(url("categories")) {
                parameter("businessId", businessId)
            }
        }
    }

    override fun searchProducts(query: String, onResult: (List<ProductListItem>) -> Unit) {
        fetch("searchProducts", onResult, { decodeSearchResults(it) }) {
            seldaroClient.get(url("search")) {
                // Ktor's parameter URL-encodes the value, so spaces or ampersands in the user's
                // query stay inside q.
                parameter("q", query)
            }
        }
    }

    override fun getFeatured(onResult: (FeaturedContent) -> Unit) {
        fetch("getFeatured", onResult, { decodeFeatured(it) }) {
            seldaroClient.get(url("featured"))
        }
    }

}
