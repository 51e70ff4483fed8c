/*
 * Creates, updates and deletes offers through a view model bound to the current business,
 * confirming each step by its callback. The local offer table is then checked directly, and a
 * fresh view model's retrieve shows what is listed afterwards.
 */
package com.seldaro.commerce.feature.inventory.offer

import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.inventory.offer.viewModel.OfferViewModel
import com.seldaro.commerce.awaitCallback
import com.seldaro.storage.table.inventory.offer.OfferDatabaseTable
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class OfferJobTest {
    init { TestStart.ensure() }

    private val business = BusinessHandler.shared().business.value
    /**
     * The view model is bound to the business value read when the test class is built.
     */
    private val viewModel = OfferViewModel(business = business)

    @Test
    fun `offers are created, updated, deleted and listed through the backend`() = runBlocking {
        // The offer's values are passed as strings, and both creates report true.
        assertTrue(awaitCallback { viewModel.create("Offer Festive", "100", "999", "", it) })
        assertTrue(awaitCallback { viewModel.create("Offer Weekend", "50", "499", "", it) })
        val weekend = viewModel.allData.value.first { it.name == "Offer Weekend" }
        // The update changes 50 to 75 for the weekend offer, which the listing below confirms.
        assertTrue(awaitCallback { viewModel.update("Offer Weekend", weekend.id!!, "75", "499", "", it) })
        // An id the backend does not hold makes the update report false.
        assertFalse(awaitCallback { viewModel.update("X", "no-such-offer", "1", "1", "", it) })
        // deleteOffer's callback carries no value, so done(Unit) only marks that it finished.
        awaitCallback<Unit> { done -> viewModel.deleteOffer(viewModel.allData.value.first { it.name == "Offer Festive" }.id!!) { done(Unit) } }
        // The local table that retrieve publishes first no longer holds it.
        assertTrue(OfferDatabaseTable().retrieveAll(business.id).none { it.name == "Offer Festive" })

        // A new view model starts with no loaded offers, so its list reflects only what retrieve
        // loads.
        val fresh = OfferViewModel(business = business)
        fresh.retrieve()
        // retrieve gives no callback, so the test waits a fixed 300 ms.
        delay(300)
        // Only names starting with Offer are kept, leaving out other offers for the business.
        val listed = fresh.allData.value.filter { it.name.startsWith("Offer ") }
        assertEquals(listOf("Offer Weekend" to "75"), listed.map { it.name to it.offerAmount })
        // find returns an empty string for an unknown id, not null.
        assertEquals("", fresh.find("no-such-offer"))
    }
}
