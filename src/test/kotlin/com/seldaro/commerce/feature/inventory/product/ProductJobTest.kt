/*
 * Covers products through the view model and through the handler's rules. The view model creates,
 * searches, edits, blacklists and deletes products and pages them in from the backend; its
 * allProducts, products, currentPage and hasMorePages flows update after each call returns, so the
 * test polls them with eventually or waits a fixed time. backendNames asks the network directly,
 * to confirm what the backend still holds. The handler tests check pricing, stock levels and
 * filtering on in-memory products.
 */
package com.seldaro.commerce.feature.inventory.product

import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.inventory.product.handler.ProductHandler
import com.seldaro.commerce.feature.inventory.product.handler.StockLevel
import com.seldaro.commerce.feature.inventory.product.network.ProductNetwork
import com.seldaro.commerce.feature.inventory.product.viewModel.ProductViewModel
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.feature.product.network.CreateProductRequest
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.commerce.awaitCallback
import com.seldaro.commerce.eventually
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class ProductJobTest {
    init { TestStart.ensure() }

    private val business = BusinessHandler.shared().business.value
    /**
     * Shared by the CRUD and update-failure tests, both bound to the current business.
     */
    private val viewModel = ProductViewModel(business)
    /**
     * Its rule methods are called on plain Product values, without any backend.
     */
    private val handler = ProductHandler.shared()

    /**
     * Fills the long positional list of createNewProduct, placing mrp in every price slot that is
     * given the same value and setting manageInventory = 1 so that stock is tracked.
     */
    private suspend fun create(name: String, qty: Long, mrp: Double, categoryId: String) = awaitCallback<Boolean> {
        viewModel.createNewProduct(
            true, name, qty, "", categoryId, "", 0.0, mrp, 0.0, mrp, mrp, mrp, 0.0, 0.0, 0.0, "", "", "", 1, 0.0,
            manageInventory = 1, callBack = it,
        )
    }

    /**
     * Reads names straight from the backend, so view-model state cannot hide a record that still
     * exists.
     */
    private suspend fun backendNames() =
        ProductNetwork.shared().retrieveAsync(RetrieveProductRequest(business.id)).getOrThrow().payload!!.map { it.name }.toSet()

    @Test
    fun `products are created, searched, edited, blacklisted and deleted through the backend`() = runBlocking {
        assertTrue(create("Job Kettle", 12, 1000.0, "job-kitchen"))
        assertTrue(create("Job Lamp", 2, 800.0, "job-lighting"))
        // Counting only names that start with Job leaves other products of the business out of the
        // check.
        assertTrue(eventually { viewModel.allProducts.value.count { it.name.startsWith("Job ") } == 2 })
        // The lower-case query is expected to match Job Kettle, so the search ignores case.
        viewModel.changeSearchQuery("kettle")
        // products is the filtered list, which updates after the query changes.
        assertTrue(eventually { viewModel.products.value.map { it.name } == listOf("Job Kettle") })

        val kettle = viewModel.allProducts.value.first { it.name == "Job Kettle" }
        // The edit sets the quantity to 5 and every given price to 1500.
        assertTrue(awaitCallback {
            viewModel.updateProduct(
                kettle.id, true, "Job Kettle Pro", 5, "", "job-kitchen", "", 0.0, 1500.0, 0.0, 1500.0, 1500.0, 1500.0,
                0.0, 0.0, 0.0, "", "", "", 1, 0.0, manageInventory = 1, callBack = it,
            )
        })
        assertTrue(eventually { viewModel.allProducts.value.first { it.id == kettle.id }.name == "Job Kettle Pro" })
        val edited = viewModel.allProducts.value.first { it.id == kettle.id }
        assertEquals("Job Kettle Pro" to 5L, edited.name to edited.quantity)
        // The price lives in a separate record, found through the product's productPriceId in the
        // price view model's repository.
        assertEquals(1500.0, viewModel.priceViewModel.repository.findById(edited.productPriceId)!!.mrp.toDouble())

        val lamp = viewModel.allProducts.value.first { it.name == "Job Lamp" }
        viewModel.changeSearchQuery("lamp")
        assertTrue(eventually { viewModel.products.value.map { it.name } == listOf("Job Lamp") })
        // Blacklisting the lamp reports true.
        assertTrue(awaitCallback { viewModel.blacklistProduct(lamp, it) })
        // blacklistProduct's callback comes before the list updates, so the test waits a fixed 200
        // ms.
        delay(200)
        // The search's filter stays on the visible list, which the blacklisted lamp leaves empty.
        assertEquals(emptyList(), viewModel.products.value)
        // The first delete succeeds.
        assertTrue(awaitCallback { viewModel.deleteProduct(edited, it) })
        // A second delete of the same product reports false.
        assertFalse(awaitCallback { viewModel.deleteProduct(edited, it) })
        // Clearing the search reloads from the local table, which no longer holds the deleted product.
        viewModel.changeSearchQuery("")
        // The reload has no callback, so a fixed 200 ms wait follows.
        delay(200)
        assertTrue(viewModel.allProducts.value.none { it.id == edited.id })
        // Both Job products are gone from the backend: the kettle was deleted, and the lamp's
        // blacklisting also removed it there.
        assertTrue(backendNames().none { it.startsWith("Job ") })
    }

    @Test
    fun `loading more appends the next page of 50 and stops at the first empty page`() = runBlocking {
        // A business of its own makes the 52 products below the only ones paged.
        val paged = ProductViewModel(Business(id = "paged-business"))
        // 52 products fill one page of 50 and leave 2 for the next.
        repeat(52) { n ->
            ProductNetwork.shared().createAsync(CreateProductRequest(productName = "P$n", businessId = "paged-business", storeId = "store-1")).getOrThrow()
        }
        // The first loadMore fetches page 1, which holds items 50 and 51.
        paged.loadMore()
        assertTrue(eventually { paged.currentPage.value == 1 && paged.allProducts.value.any { it.name == "P51" } })
        // The page just loaded was not empty, so more pages may still follow.
        assertTrue(paged.hasMorePages.value)
        // Only P50 and P51 appear, so page 0 was not loaded into this list.
        assertEquals(listOf("P50", "P51"), paged.allProducts.value.map { it.name }.filter { it.startsWith("P") })
        // Page 2 is empty, which stops paging.
        paged.loadMore()
        assertTrue(eventually { !paged.hasMorePages.value })
        // The page number stays at 1, so an empty page does not advance it.
        assertEquals(1, paged.currentPage.value)
    }

    @Test
    fun `editing a product the backend does not hold answers false`() = runBlocking {
        // An id the backend does not hold makes the update report false.
        assertFalse(awaitCallback {
            viewModel.updateProduct(
                "no-such-product", true, "X", 1, "", "", "", 0.0, 1.0, 0.0, 1.0, 1.0, 1.0, 0.0, 0.0, 0.0, "", "", "", 1, 0.0,
                callBack = it,
            )
        })
    }

    @Test
    fun `effective price clamps the discount and adds tax only when not included`() {
        // A discount of 120 on a price of 100 is clamped, so the result is 0.
        assertEquals(0.0, handler.calculateEffectivePrice(100.0, 120.0, 18.0, 0))
        // 100 minus 10 is 90, and 90 × 1.18 = 106.2; the tolerance covers floating-point rounding.
        assertEquals(106.2, handler.calculateEffectivePrice(100.0, 10.0, 18.0, 0), 1e-9)
        // With the last flag set to 1 the tax is already included, so 90 is returned without
        // adding it.
        assertEquals(90.0, handler.calculateEffectivePrice(100.0, 10.0, 18.0, 1))
    }

    @Test
    fun `stock level and availability follow the inventory flag and the threshold`() {
        // manageInventory = 0 means the stock is not tracked.
        val untracked = Product(manageInventory = 0, quantity = 0)
        // An untracked product is IN_STOCK and available even at quantity 0.
        assertEquals(StockLevel.IN_STOCK, handler.categorizeStockLevel(untracked))
        assertTrue(handler.checkAvailability(untracked))
        // A negative tracked quantity is OUT_OF_STOCK.
        assertEquals(StockLevel.OUT_OF_STOCK, handler.categorizeStockLevel(Product(manageInventory = 1, quantity = -1)))
        // A tracked quantity of 0 is not available.
        assertFalse(handler.checkAvailability(Product(manageInventory = 1, quantity = 0)))
        // 5 counts as low while 6 is in stock, so the low threshold includes 5.
        assertEquals(StockLevel.LOW_STOCK, handler.categorizeStockLevel(Product(manageInventory = 1, quantity = 5)))
        assertEquals(StockLevel.IN_STOCK, handler.categorizeStockLevel(Product(manageInventory = 1, quantity = 6)))
    }

    @Test
    fun `a blank name query keeps every product and a blank category keeps none`() {
        val list = listOf(Product(name = "Tea", categoryId = "c"), Product(name = "Cup", description = "for tea"))
        // A query of spaces counts as blank and keeps every product.
        assertEquals(list, handler.filterByName(list, " "))
        // TEA matches Tea by name, ignoring case, and Cup through its description.
        assertEquals(list, handler.filterByName(list, "TEA"))
        // An empty category keeps nothing, not even the product that has no categoryId.
        assertEquals(emptyList(), handler.filterByCategory(list, ""))
    }
}
