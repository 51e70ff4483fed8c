/*
 * Checks the promotion handler's banner and popup flows against the backend. The first test
 * creates two banners, narrows the list by position, selects, updates and deletes one, then does
 * the same for a popup, waiting with eventually on the handler's lists after each call. The second
 * test sends calls that change nothing: a retrieve that matches no banner, a delete of an unknown
 * id and a retrieve with an empty business id. It then checks that a banner created earlier is
 * still held.
 */
package com.seldaro.commerce.feature.promotion

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.promotion.handler.PromotionHandler
import com.seldaro.commerce.feature.promotion.network.PromotionNetwork
import com.seldaro.commerce.awaitCallback
import com.seldaro.commerce.eventually
import com.seldaro.core.feature.promotion.network.CreatePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.CreatePromoBannerRequest
import com.seldaro.core.feature.promotion.network.DeletePromoBannerRequest
import com.seldaro.core.feature.promotion.network.UpdatePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.UpdatePromoBannerRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class PromotionJobTest {
    init { TestStart.ensure() }

    private val handler = PromotionHandler.shared()
    private val business = "business-promotions"

    @Test
    fun `banners and popups are created, retrieved, selected, updated and deleted`() = runBlocking {
        val created = mutableListOf<String>()
        // Records each title passed to onBannerCreated, so the order of the creates can be
        // checked.
        handler.onBannerCreated = { created += it.title }
        for ((title, position) in listOf("Top" to "HOME_TOP", "Cart" to "CART")) {
            handler.createBanner(CreatePromoBannerRequest(business, title, "$title.png", position))
            eventually { handler.allBanners.value.any { it.title == title } }
        }
        assertEquals(listOf("Top", "Cart"), created)
        // Retrieving by position CART narrows the list to the single Cart banner.
        handler.retrieveBanners(business, "CART")
        eventually { handler.allBanners.value.size == 1 }
        val cart = handler.allBanners.value.single()
        handler.selectBanner(cart)
        handler.updateBanner(UpdatePromoBannerRequest(cart.id, business, title = "Cart deals"))
        eventually { handler.allBanners.value.single().title == "Cart deals" }
        // The banner was selected before the update, and the check reads only its position, which
        // the update left as it was.
        assertEquals("CART", handler.selectedBanner.value?.position)
        handler.deleteBanner(cart.id, business)
        eventually { handler.allBanners.value.isEmpty() }

        handler.createPopup(CreatePopupPromotionRequest(business, "Wait", "10% off", "EXIT_INTENT"))
        eventually { handler.allPopups.value.any { it.title == "Wait" } }
        val popup = handler.allPopups.value.first { it.title == "Wait" }
        handler.updatePopup(UpdatePopupPromotionRequest(popup.id, business, message = "15% off"))
        eventually { handler.allPopups.value.any { it.message == "15% off" } }
        handler.deletePopup(popup.id, business)
        eventually { handler.allPopups.value.none { it.id == popup.id } }
        // Only popups of this test's business are compared, and none of them remain after the
        // delete.
        assertEquals(emptyList(), handler.allPopups.value.filter { it.businessId == business })
    }

    @Test
    fun `an empty retrieve or a failed delete keeps the banners held`() = runBlocking {
        handler.createBanner(CreatePromoBannerRequest(business, "Kept", "kept.png", "FOOTER"))
        eventually { handler.allBanners.value.any { it.title == "Kept" } }
        handler.retrieveBanners(business, "NO_SUCH_POSITION")
        handler.deleteBanner("no-such-banner", business)
        handler.retrieveBanners("")
        // None of the three calls changes a value the test could wait for, so a fixed delay gives
        // them time to finish before the check.
        delay(300)
        assertEquals(true, handler.allBanners.value.any { it.title == "Kept" })
        // The callback form hears null.
        assertNull(awaitCallback { PromotionNetwork.shared().deleteBanner(DeletePromoBannerRequest("no-such-banner", business), it) })
    }
}
