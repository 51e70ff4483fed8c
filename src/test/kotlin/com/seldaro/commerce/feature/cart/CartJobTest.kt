/*
 * Works the cart view model end to end: catalogue seeding, adding and removing by product and by
 * inventory variation, and offers gated by a permission. It also covers invoice creation against
 * the backend and stock checks. Totals update asynchronously, so they are polled with eventually,
 * while add and invoice results arrive through callbacks awaited with awaitCallback. The cart is
 * also kept in CartDatabaseTable under the business id, as the reset check shows, so tests that
 * add items end with the cart emptied.
 */
package com.seldaro.commerce.feature.cart

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.cart.viewModel.CartViewModel
import com.seldaro.commerce.feature.inventory.product.repository.ProductRepository
import com.seldaro.commerce.feature.inventory.repository.InventoryRepository
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.business.capability.BusinessCapabilities
import com.seldaro.core.feature.business.capability.setCapabilities
import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.core.feature.inventory.inventory.model.Inventory
import com.seldaro.core.feature.inventory.offer.model.Offer
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.product.model.ProductPrice
import com.seldaro.core.navigation.NavArgs
import com.seldaro.commerce.awaitCallback
import com.seldaro.commerce.eventually
import com.seldaro.commerce.seedCatalogue
import com.seldaro.storage.table.cart.CartDatabaseTable
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class CartJobTest {
    init { TestStart.ensure() }

    private val business = Business(id = "business-cart")
    private val cart = CartViewModel(business)
    private val args = NavArgs(businessId = business.id)

    /**
     * Signs in a user whose permissions are exactly the given strings. canApplyDiscount is the one
     * the offer tests depend on.
     */
    private fun signIn(vararg permissions: String) = AuthHandler.shared().signIn(
        SeldaroUser(id = "user-1", permissions = permissions.toList()), "device-1",
    )

    @Test
    fun `items are added and removed, an offer applied and reset, the invoice created and the cart reset`() = runBlocking {
        seedCatalogue(cart)
        signIn("canApplyDiscount")
        // The destructuring relies on seedCatalogue leaving tea first and cake second in
        // allProducts.
        val (tea, cake) = SeldaroKoin.get<ProductRepository>().allProducts.value
        // Two teas and one cake total 45. Tea costs 10 each, as the later single-tea total shows,
        // so cake accounts for the remaining 25.
        repeat(2) { awaitCallback<List<CartItem>?> { cart.addToCart(tea, args, null, it) } }
        awaitCallback<List<CartItem>?> { cart.addToCart(cake, args, null, it) }
        assertTrue(eventually { cart.totalAmount.value == 45.0 && cart.mrp.value == 54.0 })
        assertEquals(2.0, cart.tax.value)

        // Removes one tea unit: 45 − 10 = 35.
        cart.removeFromCart(tea, args)
        assertTrue(eventually { cart.subtotal.value == 35.0 && cart.totalAmount.value == 35.0 })
        // A flat offerAmount of 5 takes 35 to 30. This works because the user signed in with
        // canApplyDiscount.
        cart.applyOffer(Offer("offer-5", offerAmount = "5"))
        assertTrue(eventually { cart.totalAmount.value == 30.0 })
        cart.resetOffer()
        // After resetOffer, the applied offer's id is null or empty rather than appliedOffer being
        // cleared, and the total is back to 35.
        assertTrue(eventually { cart.totalAmount.value == 35.0 && cart.appliedOffer.value.id.isNullOrEmpty() })

        // After a successful invoice the in-memory items are already empty. resetCart then clears
        // the stored rows for the business.
        assertTrue(awaitCallback { cart.createInvoice(it) })
        assertTrue(cart.cartItems.value.isEmpty())
        cart.resetCart("user-1", business.id, "store-1")
        assertTrue(eventually { CartDatabaseTable().retrieveAll(business.id).isEmpty() })
    }

    @Test
    fun `two variations of one product keep their own lines and prices, and an emptied cart totals zero`() = runBlocking {
        seedCatalogue(cart)
        signIn()
        val tea = SeldaroKoin.get<ProductRepository>().allProducts.value.first()
        // Two inventories of one product point at different price ids. price-tea-l is registered
        // below at 15, so one of each totals 10 + 15 = 25.
        val small = Inventory(id = "inv-tea-s", productId = tea.id, productPriceId = "price-tea", quantity = 5)
        val large = Inventory(id = "inv-tea-l", productId = tea.id, productPriceId = "price-tea-l", quantity = 5)
        cart.registerProductPrice(ProductPrice(id = "price-tea-l", price = Money.fromDouble(15.0),
            salePrice = Money.fromDouble(15.0), finalPrice = Money.fromDouble(15.0)))
        awaitCallback<List<CartItem>?> { cart.addToCart(tea, args, small, it) }
        val lines = awaitCallback<List<CartItem>?> { cart.addToCart(tea, args, large, it) }!!
        // Each inventory keeps its own line with quantity 1 instead of merging into a single tea
        // line of 2.
        assertEquals(setOf("inv-tea-s" to 1, "inv-tea-l" to 1), lines.map { it.inventoryId to it.quantity }.toSet())
        assertTrue(eventually { cart.totalAmount.value == 25.0 })
        // Removing with the large inventory drops only that line: 25 − 15 = 10.
        cart.removeFromCart(tea, args, large)
        assertTrue(eventually { cart.cartItems.value.map { it.inventoryId } == listOf("inv-tea-s") && cart.totalAmount.value == 10.0 })
        cart.removeFromCart(tea, args, small)
        assertTrue(eventually { cart.cartItems.value.isEmpty() && cart.totalAmount.value == 0.0 && cart.subtotal.value == 0.0 })
    }

    @Test
    fun `an invoice the server refuses answers false and keeps the cart`() = runBlocking {
        seedCatalogue(cart)
        val tea = SeldaroKoin.get<ProductRepository>().allProducts.value.first()
        awaitCallback<List<CartItem>?> { cart.addToCart(tea, args, null, it) }
        val base = SeldaroConfig.shared().baseUrl
        // Pointing baseUrl at a route the backend does not serve makes the invoice request fail.
        // The finally block restores it even if the assertion throws.
        SeldaroConfig.shared().baseUrl = TestStart.backend.baseUrl + "/no-such-route"
        try {
            assertFalse(awaitCallback { cart.createInvoice(it) })
        } finally {
            SeldaroConfig.shared().baseUrl = base
        }
        // On failure the error text is set and the items stay in the cart.
        assertEquals("Failed to create invoice", cart.error.value)
        assertTrue(cart.cartItems.value.isNotEmpty())
        cart.resetCart("user-1", business.id, "store-1")
        assertTrue(eventually { cart.cartItems.value.isEmpty() })
    }

    @Test
    fun `an offer without the discount permission changes nothing`() = runBlocking {
        signIn()
        cart.applyOffer(Offer("offer-9", offerAmount = "9"))
        // Without canApplyDiscount the offer never becomes applied, so eventually gives false once
        // its wait ends.
        assertFalse(eventually { cart.appliedOffer.value.id == "offer-9" })
    }

    @Test
    fun `stock checks follow the inventories, the product's own quantity, or the business's capability`() = runBlocking {
        seedCatalogue(cart)
        val (tea, cake) = SeldaroKoin.get<ProductRepository>().allProducts.value
        val inventories = SeldaroKoin.get<InventoryRepository>().allInventories.value
        // No inventory for tea: its own quantity (5) counts against the line.
        assertTrue(cart.isOutOfStock(CartItem(productId = tea.id, quantity = 5)))
        assertFalse(cart.isOutOfStock(CartItem(productId = tea.id, quantity = 4)))
        // Cake's single inventory holds 1.
        assertTrue(cart.isOutOfStock(CartItem(productId = cake.id, inventoryId = "inv-cake", quantity = 1)))
        // An empty inventory list counts as out of stock, while the seeded inventories do not.
        assertTrue(cart.isOutOfStock(emptyList<Inventory>()))
        assertFalse(cart.isOutOfStock(inventories))
        // Allowing negative inventory lifts the stock limit. The finally block restores default
        // capabilities even if the assertion fails.
        business.setCapabilities(BusinessCapabilities(supportsNegativeInventory = true))
        try {
            assertFalse(cart.isOutOfStock(CartItem(productId = tea.id, quantity = 50)))
        } finally {
            business.setCapabilities(BusinessCapabilities())
        }
    }
}
