/*
 * Tests OfferBannerViewModel against offer banners written straight into the test backend's
 * store/offer_banner table, using the backend object that TestStart.ensure returns. It covers
 * loading one banner's media by id, retrieving all banners of the business, and looking up a file
 * URL by id or by unique id. It also checks that banners already retrieved stay listed after the
 * backend table is emptied.
 */
package com.seldaro.commerce.feature.offerBanner

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.eventually
import com.seldaro.commerce.feature.offerBanner.viewModel.OfferBannerViewModel
import com.seldaro.core.feature.business.business.model.Business
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class OfferBannerJobTest {
    private val backend = TestStart.ensure()
    private val business = Business(id = "business-banners")

    /**
     * Writes a banner record with its id, numeric uniqueId, business id and file URL.
     */
    private fun banner(id: String, uniqueId: Int, url: String) = backend.create("store/offer_banner", JsonObject(mapOf(
        "id" to JsonPrimitive(id), "uniqueId" to JsonPrimitive(uniqueId), "businessId" to JsonPrimitive(business.id), "fileUrl" to JsonPrimitive(url))))

    @Test
    fun `banners are retrieved, found by id or unique id, and one banner's media is loaded by id`() = runBlocking {
        banner("b-1", 11, "one.png")
        banner("b-2", 12, "two.png")
        val viewModel = OfferBannerViewModel(business = business)
        viewModel.loadMedia("b-2")
        // The result of this wait is ignored; the assertion that follows fails if the media never
        // loads.
        eventually { viewModel.mediaFile.value?.id == "b-2" }
        assertEquals("two.png", viewModel.mediaFile.value?.fileUrl)

        viewModel.retrieve()
        eventually { viewModel.allData.value.size == 2 }
        assertEquals(setOf("b-1", "b-2"), viewModel.allData.value.map { it.id }.toSet())
        assertEquals("one.png", viewModel.find("b-1"))
        // find also matches the uniqueId given as text: 12 finds b-2 and gives two.png, while an
        // unknown id gives an empty string.
        assertEquals("two.png", viewModel.find("12"))
        assertEquals("", viewModel.find("b-3"))

        // Once the backend holds none, a new retrieve keeps the banners stored locally.
        backend.table("store/offer_banner").clear()
        viewModel.retrieve()
        // A fixed pause, because a list that must stay unchanged offers nothing to await.
        delay(300)
        assertEquals(setOf("b-1", "b-2"), viewModel.allData.value.map { it.id }.toSet())
    }
}
