/*
 * Applies the coupon and inventory handlers' rules to records stored through the network, and to
 * records built in memory. The handlers compute discounts, filter coupons, flag low stock,
 * validate quantities and look up stock by barcode or SKU.
 */
package com.seldaro.commerce.feature.inventory.handler

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.inventory.network.coupon.CouponNetwork
import com.seldaro.commerce.feature.inventory.network.inventory.InventoryNetwork
import com.seldaro.core.feature.inventory.coupon.model.Coupon
import com.seldaro.core.feature.inventory.coupon.network.CreateCouponRequest
import com.seldaro.core.feature.inventory.coupon.network.RetrieveCouponRequest
import com.seldaro.core.feature.inventory.inventory.model.Inventory
import com.seldaro.core.feature.inventory.inventory.network.CreateInventoryRequest
import com.seldaro.core.feature.inventory.inventory.network.RetrieveInventoryRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class CouponAndStockRulesTest {
    init { TestStart.ensure() }

    private val coupons = CouponHandler.shared()
    private val stock = InventoryHandler.shared()

    @Test
    fun `stored coupons and stock records go through the handlers' rules`() = runBlocking {
        // The coupon is stored with isDeleted = 1, which is why it is not applicable below.
        CouponNetwork.shared().createAsync(CreateCouponRequest("RULE50", "", "rules-business", amount = 50, isDeleted = 1))
        // single() needs exactly one coupon for this business, so a coupon left over from an
        // earlier run would fail here.
        val coupon = CouponNetwork.shared().retrieveAsync(RetrieveCouponRequest("rules-business")).getOrThrow().payload!!.single()
        // A discount of 50 fits under the price of 300, so it is used in full.
        assertEquals(50, coupons.calculateDiscountAmount(coupon, 300))
        // The stored deleted flag makes the coupon not applicable, whatever its amount.
        assertFalse(coupons.isCouponApplicable(coupon))

        // A record with quantity 3, barcode 890 and SKU SKU-1 is stored for the business.
        InventoryNetwork.shared().createAsync(CreateInventoryRequest("p1", "", 3, "890", "SKU-1", "rules-business"))
        val items = InventoryNetwork.shared().retrieveAsync(RetrieveInventoryRequest("rules-business")).getOrThrow().payload!!
        assertEquals("p1", stock.resolveByBarcode(items, "890")?.productId)
        // A quantity of 3 is below the threshold shown in the last test but one, so the stored
        // record counts as low stock.
        assertTrue(stock.isLowStock(stock.resolveBySku(items, "SKU-1")!!))
    }

    @Test
    fun `a coupon's discount is capped at the price and never negative`() {
        // An amount of 500 is capped at the price of 300.
        assertEquals(300, coupons.calculateDiscountAmount(Coupon(amount = 500), 300))
        // A negative amount gives 0, not a negative discount.
        assertEquals(0, coupons.calculateDiscountAmount(Coupon(amount = -20), 300))
    }

    @Test
    fun `an empty coupon query keeps all, a query of spaces still filters`() {
        val list = listOf(Coupon(name = "WELCOME"), Coupon(name = "BIG SALE"))
        // An empty query returns a list equal to the input.
        assertEquals(list, coupons.filterCoupons(list, ""))
        // A single space is not trimmed away; it matches BIG SALE, the only name that contains a
        // space.
        assertEquals(listOf("BIG SALE"), coupons.filterCoupons(list, " ").map { it.name })
        // Matching ignores case, so welc finds WELCOME.
        assertEquals(listOf("WELCOME"), coupons.filterCoupons(list, "welc").map { it.name })
    }

    @Test
    fun `low stock is strictly below the threshold and a zero quantity is invalid`() {
        // 5 is not low and 4 is, so low stock means strictly below 5.
        assertFalse(stock.isLowStock(Inventory(quantity = 5)))
        assertTrue(stock.isLowStock(Inventory(quantity = 4)))
        // Zero is not a valid quantity, while 1 is.
        assertFalse(stock.validateQuantity(0))
        assertTrue(stock.validateQuantity(1))
    }

    @Test
    fun `barcode and SKU lookups take the first exact match`() {
        // Both items share barcode 1, while their SKUs differ only in case.
        val items = listOf(Inventory(id = "a", barCode = "1", shortCode = "S"), Inventory(id = "b", barCode = "1", shortCode = "s"))
        // The first match in list order wins, so a is returned.
        assertEquals("a", stock.resolveByBarcode(items, "1")?.id)
        // SKU matching is case-sensitive: s skips a, whose SKU is S.
        assertEquals("b", stock.resolveBySku(items, "s")?.id)
        // With no match the lookup returns null.
        assertNull(stock.resolveByBarcode(items, "2"))
    }
}
