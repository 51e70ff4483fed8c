/*
 * Tests digital products on three layers. These are the network client, taken from SeldaroKoin by
 * its interface, the shared handler's pure rules for file size, validation, display status and
 * download permission, and the shared repository's state flows. The first test runs a full create,
 * update, list, deliver, download and delete cycle against the test backend under its own business
 * id. The rule tests use deliveries built by the delivery helper and a fixed current time. One
 * test checks that a callback which throws is invoked only once.
 */
package com.seldaro.commerce.feature.digital

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.digital.handler.DigitalProductCommerceHandler
import com.seldaro.commerce.feature.digital.network.DigitalProductCommerceNetwork
import com.seldaro.commerce.feature.digital.network.IDigitalProductCommerceNetwork
import com.seldaro.commerce.feature.digital.repository.DigitalProductRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.digital.model.DigitalDelivery
import com.seldaro.core.feature.digital.model.DigitalProduct
import com.seldaro.core.feature.digital.network.CreateDigitalProductRequest
import com.seldaro.core.feature.digital.network.DeleteDigitalProductRequest
import com.seldaro.core.feature.digital.network.DeliverDigitalProductRequest
import com.seldaro.core.feature.digital.network.DigitalDeliveryResponse
import com.seldaro.core.feature.digital.network.DigitalProductListResponse
import com.seldaro.core.feature.digital.network.DigitalProductResponse
import com.seldaro.core.feature.digital.network.RecordDownloadRequest
import com.seldaro.core.feature.digital.network.RetrieveAllDigitalProductsRequest
import com.seldaro.core.feature.digital.network.RetrieveDigitalProductRequest
import com.seldaro.core.feature.digital.network.UpdateDigitalProductRequest
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class DigitalProductJobTest {
    init { TestStart.ensure() }

    private val handler = DigitalProductCommerceHandler.shared()
    /**
     * Fixed current time handed to every time-dependent handler call, so expiry checks do not
     * depend on the clock.
     */
    private val now = "2026-06-01T12:00:00Z"

    /**
     * Builds a delivery with fixed ids: by default DELIVERED, no downloads yet, a limit of three
     * and a null expiry.
     */
    private fun delivery(status: String = "DELIVERED", count: Int = 0, max: Int = 3, expires: String? = null) =
        DigitalDelivery("d", "p", "c", status, count, max, expires)

    @Test
    fun `two products are made, one updated, listed, delivered, downloaded, and one deleted`() = runBlocking {
        // Resolved by interface; near the end it is cast to DigitalProductCommerceNetwork to reach
        // retrieveCall.
        val network = SeldaroKoin.get<IDigitalProductCommerceNetwork>()
        // A business id of its own keeps this listing apart from products made by other tests in
        // the shared backend.
        val b = "digital-test"
        // maxDownloads = 1 lets the single recorded download below reach the limit.
        val guide = DigitalProduct(name = "Guide", fileUrl = "files/guide.pdf", fileSize = 1536, maxDownloads = 1, businessId = b)
        val guideId = awaitCallback<DigitalProductResponse?> { network.create(CreateDigitalProductRequest(guide), it) }!!.payload!!.id!!
        val atlas = awaitCallback<DigitalProductResponse?> { network.create(CreateDigitalProductRequest(DigitalProduct(name = "Atlas", businessId = b)), it) }!!.payload!!
        awaitCallback<DigitalProductResponse?> { network.update(UpdateDigitalProductRequest(atlas.copy(name = "World atlas")), it) }!!
        val listed = awaitCallback<DigitalProductListResponse?> { network.retrieveAll(RetrieveAllDigitalProductsRequest(b), it) }!!.payload!!
        // 1536 bytes / 1024 = 1.5, shown as "1.5 KB". The atlas has no size set and shows "0 B".
        // The expected list is in creation order and carries the updated name.
        assertEquals(listOf("Guide 1.5 KB", "World atlas 0 B"), listed.map { "${it.name} ${handler.formatFileSize(it)}" })
        // An empty list from validate means the guide passes every check.
        assertEquals(emptyList(), handler.validate(listed[0]))
        val delivery = awaitCallback<DigitalDeliveryResponse?> { network.deliver(DeliverDigitalProductRequest(guideId, "c-1"), it) }!!.payload!!
        val downloaded = awaitCallback<DigitalDeliveryResponse?> { network.recordDownload(RecordDownloadRequest(delivery.id!!), it) }!!.payload!!
        // One download against a limit of 1 makes count equal max, so the display status becomes
        // LIMIT_REACHED.
        assertEquals(listOf(1, 1, "LIMIT_REACHED"), listOf(downloaded.downloadCount, downloaded.maxDownloads, handler.deliveryDisplayStatus(downloaded, now)))
        awaitCallback<DigitalProductResponse?> { network.delete(DeleteDigitalProductRequest(atlas.id!!), it) }!!
        assertEquals(listOf(guideId), awaitCallback<DigitalProductListResponse?> { network.retrieveAll(RetrieveAllDigitalProductsRequest(b), it) }!!.payload!!.map { it.id })
        // After deletion, both the concrete retrieveCall and the interface retrieve hand null to
        // their callbacks.
        assertNull(awaitCallback { (network as DigitalProductCommerceNetwork).retrieveCall(RetrieveDigitalProductRequest(atlas.id!!), it) })
        assertNull(awaitCallback { network.retrieve(RetrieveDigitalProductRequest(atlas.id!!), it) })
    }

    @Test
    fun `a callback that throws is not called again`() = runBlocking {
        val calls = mutableListOf<DigitalProductListResponse?>()
        // The callback records the response and then throws; that exception must not lead the
        // network to call it a second time.
        SeldaroKoin.get<IDigitalProductCommerceNetwork>().retrieveAll(RetrieveAllDigitalProductsRequest("digital-once")) { calls += it; error("caller bug") }
        // The pause gives a repeated callback time to arrive before the calls are counted.
        delay(500)
        assertEquals(1, calls.size)
    }

    @Test
    fun `expiry wins over the download limit, and a limit of zero means unlimited`() {
        // Five downloads of three and an expiry before now: expiry is reported first, and the
        // remaining count stops at 0 instead of going to -2.
        val spent = delivery(count = 5, max = 3, expires = "2026-05-31T00:00:00Z")
        assertEquals("EXPIRED", handler.deliveryDisplayStatus(spent, now))
        assertEquals("0 of 3", handler.remainingDownloads(spent))
        assertEquals("LIMIT_REACHED", handler.deliveryDisplayStatus(delivery(count = 3), now))
        // max = 0 means unlimited, so nine downloads neither show a count nor reach LIMIT_REACHED.
        assertEquals("Unlimited", handler.remainingDownloads(delivery(count = 9, max = 0)))
        assertEquals("DELIVERED", handler.deliveryDisplayStatus(delivery(count = 9, max = 0), now))
        // REVOKED is kept although the expiry is already past, so revocation is checked ahead of
        // expiry.
        assertEquals("REVOKED", handler.deliveryDisplayStatus(delivery("REVOKED", expires = "2026-01-01"), now))
    }

    @Test
    fun `downloads are allowed only while delivered, unexpired and under the limit`() {
        // A date-only expiry later than now still allows a download, so it is compared against the
        // full timestamp.
        assertTrue(handler.canDownload(delivery(count = 2, expires = "2026-06-02"), now))
        // An expiry one second before now is enough to block the download.
        assertFalse(handler.canDownload(delivery(count = 2, expires = "2026-06-01T11:59:59Z"), now))
        assertFalse(handler.canDownload(delivery("PENDING"), now))
        // Reaching the default limit of three blocks a download even while DELIVERED with no
        // expiry.
        assertFalse(handler.canDownload(delivery(count = 3), now))
    }

    @Test
    fun `a new download count reaches the list and the selected delivery`() {
        val repository = DigitalProductRepository.shared()
        val d = delivery().copy(id = "sel")
        repository.addDelivery(d)
        repository.updateSelectedDelivery(d)
        // The new count must reach both the delivery in the list and the separately held selected
        // delivery.
        repository.updateDeliveryDownloadCount("sel", 2)
        assertEquals(2, repository.deliveries.value.first { it.id == "sel" }.downloadCount)
        assertEquals(2, repository.selectedDelivery.value?.downloadCount)
    }
}
