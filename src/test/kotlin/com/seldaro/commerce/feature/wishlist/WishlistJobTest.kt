/*
 * Takes one wishlist through its whole life with WishlistViewModel, turning each onSuccess/onError
 * pair into one awaited value so the steps run in order. A second view model for the same user
 * then loads from the backend, which shows the changes were stored and not just kept in memory.
 * The end checks that deleting clears both the list and the selection, and that adding to the
 * deleted id fails.
 */
package com.seldaro.commerce.feature.wishlist

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.eventually
import com.seldaro.commerce.feature.wishlist.viewModel.WishlistViewModel
import com.seldaro.core.feature.wishlist.model.Wishlist
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class WishlistJobTest {
    init { TestStart.ensure() }

    /**
     * Success completes with "ok" and failure with the error message itself, so a failed assertion
     * shows the message.
     */
    private suspend fun call(block: (() -> Unit, (String) -> Unit) -> Unit) =
        awaitCallback<String> { done -> block({ done("ok") }, done) }

    @Test
    fun `a wishlist is created, selected, filled, renamed, loaded and deleted`() = runBlocking {
        val viewModel = WishlistViewModel("w-user")
        // Both callbacks feed done; the cast below fails if an error message came back instead of
        // a Wishlist.
        val made = awaitCallback<Any> { done -> viewModel.createWishlist("business-1", "Gifts", onSuccess = done, onError = done) }
        val id = (made as Wishlist).id
        // Selecting first lets the later checks read selectedWishlist, which must follow the item
        // edits and the rename.
        viewModel.selectWishlist(made)
        assertEquals("ok", call { ok, err -> viewModel.addItem(id, "p-1", price = 3.5, onSuccess = ok, onError = err) })
        assertEquals("ok", call { ok, err -> viewModel.addItem(id, "p-2", onSuccess = ok, onError = err) })
        assertEquals("ok", call { ok, err -> viewModel.removeItem(id, "p-1", onSuccess = ok, onError = err) })
        assertFalse(viewModel.isInWishlist(id, "p-1"))
        assertTrue(viewModel.isInWishlist(id, "p-2"))
        assertEquals(listOf("p-2"), viewModel.selectedWishlist.value?.items?.map { it.productId })

        assertEquals("ok", call { ok, err -> viewModel.updateWishlist(id, name = "Birthday", onSuccess = ok, onError = err) })
        assertEquals("Birthday", viewModel.selectedWishlist.value?.name)
        val reloaded = WishlistViewModel("w-user")
        reloaded.loadWishlists("business-1")
        // loadWishlists returns before its data arrives, so the test polls the state until it
        // fills.
        eventually { reloaded.wishlists.value.isNotEmpty() }
        assertEquals(listOf("Birthday"), reloaded.wishlists.value.map { it.name })
        // A wishlist id it does not hold gives false, not an error.
        assertFalse(reloaded.isInWishlist("other", "p-2"))

        assertEquals("ok", call { ok, err -> viewModel.deleteWishlist(id, onSuccess = ok, onError = err) })
        assertTrue(viewModel.wishlists.value.isEmpty())
        assertNull(viewModel.selectedWishlist.value)
        // The wishlist is gone, so adding to it reaches onError with this message.
        assertEquals("Failed to add item", call { ok, err -> viewModel.addItem(id, "p-3", onSuccess = ok, onError = err) })
    }
}
