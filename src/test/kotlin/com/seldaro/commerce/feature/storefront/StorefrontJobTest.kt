/*
 * Seeds two stores' products, one store and one category, then drives the shared storefront
 * handler's fetches and reads the results from its repository flows. The second test calls the
 * network's Result-returning forms directly and checks how pages, details and a missing record
 * come back.
 */
package com.seldaro.commerce.feature.storefront

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.platform.seed
import com.seldaro.commerce.eventually
import com.seldaro.commerce.feature.storefront.handler.StorefrontHandler
import com.seldaro.commerce.feature.storefront.network.StorefrontNetwork
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.money.Money
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class StorefrontJobTest {
    /**
     * The seeds are written in the constructor, so they are in place before either test runs.
     */
    init {
        TestStart.ensure()
        seed("public/storefront/stores", """{"id":"sf-1","name":"Corner shop","featured":true}""")
        seed("public/storefront/products", """{"id":"sfp-1","name":"Green tea","description":"Loose","price":4.5,"salePrice":3.99,"storeId":"sf-1","featured":true}""")
        // This product belongs to sf-2 and is not featured, so it must turn up in search but not
        // in sf-1's products or the featured lists.
        seed("public/storefront/products", """{"id":"sfp-2","name":"Kettle","description":"For tea","price":20,"storeId":"sf-2"}""")
        seed("public/storefront/categories", """{"id":"sfc-1","name":"Tea","businessId":"sf-business"}""")
    }

    @Test
    fun `stores, detail, products, categories, search and featured reach the repository`() = runBlocking {
        val handler = StorefrontHandler.shared()
        val repo = handler.repository
        handler.fetchStores()
        handler.fetchStoreDetail("sf-1")
        handler.fetchStoreProducts("sf-1")
        handler.fetchProductDetail("sfp-1")
        handler.fetchCategories("sf-business")
        handler.searchProducts("TEA")
        handler.fetchFeatured()
        // The seven fetches run without waiting on each other, so this waits for the last flows to
        // fill before any assertion.
        eventually { repo.featured.value != null && repo.searchResults.value.isNotEmpty() && repo.categories.value.isNotEmpty() && repo.selectedProduct.value != null }
        assertEquals("Corner shop", repo.selectedStore.value?.name)
        assertEquals(listOf("sfp-1"), repo.products.value.map { it.id })
        // The seeded sale price of 3.99 must arrive as the Money built by fromDouble(3.99).
        assertEquals(Money.fromDouble(3.99), repo.selectedProduct.value?.salePrice)
        assertEquals(listOf("Tea"), repo.categories.value.map { it.name })
        assertEquals(setOf("sfp-1", "sfp-2"), repo.searchResults.value.map { it.id }.toSet())
        assertEquals(listOf("sf-1"), repo.featured.value!!.featuredStores.map { it.id })
        assertEquals(listOf("sfp-1"), repo.featured.value!!.featuredProducts.map { it.id })

        handler.fetchProductDetail("none")
        // Fetching a product that does not exist clears the selection to null instead of keeping
        // sfp-1.
        eventually { repo.selectedProduct.value == null }
        assertNull(repo.selectedProduct.value)
    }

    @Test
    fun `the Result forms map pages to models and a missing record to a server error`() = runBlocking {
        val network = StorefrontNetwork.shared()
        assertEquals(listOf(Money.fromDouble(4.5)), network.getStoreProductsAsync("sf-1").getOrThrow().map { it.price })
        assertEquals("Corner shop", network.getStoreDetailAsync("sf-1").getOrThrow().name)
        val missing = network.getProductDetailAsync("none").exceptionOrNull()
        // With the Result form, a missing record is a failure holding ApiError.Server with status
        // 404 rather than an exception thrown.
        assertEquals(404, assertIs<ApiError.Server>(missing).status)
    }
}
