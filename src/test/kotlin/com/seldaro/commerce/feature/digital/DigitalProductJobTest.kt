package com.seldaro.commerce.feature.digital

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.digital.handler.DigitalProductCommerceHandler
import com.seldaro.commerce.feature.digital.network.DigitalProductCommerceNetwork
import com.seldaro.commerce.feature.digital.repository.DigitalProductRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.digital.model.DigitalDelivery
import com.seldaro.core.feature.digital.model.DigitalProduct
import com.seldaro.core.feature.digital.network.RetrieveDigitalProductRequest
import com.seldaro.core.network.AppJson
import com.seldaro.commerce.awaitCallback
import com.seldaro.commerce.seedBackend
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class DigitalProductJobTest {
    init { TestStart.ensure() }

    private val handler = DigitalProductCommerceHandler.shared()
    private val now = "2026-06-01T12:00:00Z"

    private fun delivery(status: String = "DELIVERED", count: Int = 0, max: Int = 3, expires: String? = null) =
        DigitalDelivery("d", "p", "c", status, count, max, expires)

    @Test
    fun `a stored product is retrieved, validated and its size shown`() = runBlocking {
        val product = DigitalProduct(name = "Guide", fileUrl = "files/guide.pdf", fileSize = 1536)
        val id = seedBackend("/api/digital", "/create", AppJson.json.encodeToJsonElement(DigitalProduct.serializer(), product))
        val network = SeldaroKoin.get<DigitalProductCommerceNetwork>()
        val found = awaitCallback { network.retrieve(RetrieveDigitalProductRequest(id), it) }!!.payload!!
        assertEquals(emptyList(), handler.validate(found))
        assertEquals("1.5 KB", handler.formatFileSize(found))
        assertNull(awaitCallback { network.retrieve(RetrieveDigitalProductRequest("no-such"), it) })
    }

    @Test
    fun `expiry wins over the download limit, and a limit of zero means unlimited`() {
        val spent = delivery(count = 5, max = 3, expires = "2026-05-31T00:00:00Z")
        assertEquals("EXPIRED", handler.deliveryDisplayStatus(spent, now))
        assertEquals("0 of 3", handler.remainingDownloads(spent))
        assertEquals("LIMIT_REACHED", handler.deliveryDisplayStatus(delivery(count = 3), now))
        assertEquals("Unlimited", handler.remainingDownloads(delivery(count = 9, max = 0)))
        assertEquals("DELIVERED", handler.deliveryDisplayStatus(delivery(count = 9, max = 0), now))
        assertEquals("REVOKED", handler.deliveryDisplayStatus(delivery("REVOKED", expires = "2026-01-01"), now))
    }

    @Test
    fun `downloads are allowed only while delivered, unexpired and under the limit`() {
        assertTrue(handler.canDownload(delivery(count = 2, expires = "2026-06-02"), now))
        assertFalse(handler.canDownload(delivery(count = 2, expires = "2026-06-01T11:59:59Z"), now))
        assertFalse(handler.canDownload(delivery("PENDING"), now))
        assertFalse(handler.canDownload(delivery(count = 3), now))
    }

    @Test
    fun `a new download count reaches the list and the selected delivery`() {
        val repository = DigitalProductRepository.shared()
        val d = delivery().copy(id = "sel")
        repository.addDelivery(d)
        repository.updateSelectedDelivery(d)
        repository.updateDeliveryDownloadCount("sel", 2)
        assertEquals(2, repository.deliveries.value.first { it.id == "sel" }.downloadCount)
        assertEquals(2, repository.selectedDelivery.value?.downloadCount)
    }
}
