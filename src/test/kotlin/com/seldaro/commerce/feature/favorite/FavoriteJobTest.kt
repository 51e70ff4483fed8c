/*
 * Tests FavoriteViewModel against the test backend. The add and remove helpers turn its onSuccess
 * and onError callbacks into suspending calls. Each view model is built for one user id, and a
 * fresh instance for the same user starts empty until loadFavorites fetches from the backend. The
 * tests also check that a failed remove keeps the local list and that an exception thrown in
 * onSuccess does not trigger onError.
 */
package com.seldaro.commerce.feature.favorite

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.favorite.viewModel.FavoriteViewModel
import com.seldaro.commerce.eventually
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class FavoriteJobTest {
    init { TestStart.ensure() }

    /**
     * Resolves to "ok" on success or to the message given to onError, so one String covers both
     * outcomes.
     */
    private suspend fun FavoriteViewModel.add(productId: String) =
        awaitCallback<String> { done -> addFavorite(productId, "business-1", onSuccess = { done("ok") }, onError = done) }

    private suspend fun FavoriteViewModel.remove(id: String) =
        awaitCallback<String> { done -> removeFavorite(id, onSuccess = { done("ok") }, onError = done) }

    @Test
    fun `favourites are added, loaded for their user, checked and removed`() = runBlocking {
        val viewModel = FavoriteViewModel("fav-user")
        assertEquals("ok", viewModel.add("p-1"))
        assertEquals("ok", viewModel.add("p-2"))
        assertTrue(viewModel.isFavorite("p-1"))

        // A second view model for the same user starts without the first one's local state; its
        // list fills only after loadFavorites.
        val reloaded = FavoriteViewModel("fav-user")
        assertFalse(reloaded.isFavorite("p-1"))
        reloaded.loadFavorites("business-1")
        // loadFavorites finishes asynchronously, so the list size is polled.
        eventually { reloaded.favorites.value.size == 2 }
        assertEquals(setOf("p-1", "p-2"), reloaded.favorites.value.map { it.productId }.toSet())

        val first = reloaded.favorites.value.first { it.productId == "p-1" }
        assertEquals("ok", reloaded.remove(first.id))
        assertFalse(reloaded.isFavorite("p-1"))
        assertTrue(reloaded.isFavorite("p-2"))
    }

    @Test
    fun `removing a favourite the backend does not hold reports an error and keeps the list`() = runBlocking {
        val viewModel = FavoriteViewModel("fav-user-2")
        viewModel.add("p-9")
        // The backend holds no such favourite, so onError gets this message and p-9 stays in the
        // list.
        assertEquals("Failed to remove favorite", viewModel.remove("no-such-favourite"))
        assertTrue(viewModel.isFavorite("p-9"))
    }

    @Test
    fun `an onSuccess that throws is not followed by onError`() = runBlocking {
        val viewModel = FavoriteViewModel("fav-user-3")
        val errors = mutableListOf<String>()
        val succeeded = CompletableDeferred<Unit>()
        // onSuccess signals first and then throws; onError must still not be called.
        viewModel.addFavorite("p-5", "business-1", onSuccess = { succeeded.complete(Unit); error("caller bug") }, onError = { errors += it })
        withTimeout(10_000) { succeeded.await() }
        // The pause gives a wrongly triggered onError time to arrive.
        delay(300)
        assertEquals(emptyList(), errors)
        assertTrue(viewModel.isFavorite("p-5"))
    }
}
