/*
 * Tests NotificationViewModel against notifications sent through the shared NotificationNetwork,
 * building one view model per business with inbox. In a business app the view model lists all of
 * the business's notifications and can accept a connection request. In a customer app the test
 * expects only user-1's notification to be listed and the accept to change nothing on the backend.
 * The remaining tests cover notifications kept in NotificationDatabaseTable when the backend has
 * none, and loading that ends after a failed accept. AppConfig's appType is a shared setting, so
 * the customer test sets it back to BUSINESS at its end.
 */
package com.seldaro.commerce.feature.notification

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.notification.handler.NotificationConnectionHandler
import com.seldaro.commerce.feature.notification.network.NotificationNetwork
import com.seldaro.commerce.feature.notification.viewModel.NotificationViewModel
import com.seldaro.core.app.AppConfig
import com.seldaro.core.app.AppType
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.notification.model.Notification
import com.seldaro.core.feature.notification.network.NotificationRetrieveRequest
import com.seldaro.core.feature.notification.network.SendBulkNotificationRequest
import com.seldaro.core.feature.notification.network.SendNotificationRequest
import com.seldaro.commerce.awaitValue
import com.seldaro.storage.table.notification.NotificationDatabaseTable
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class NotificationJobTest {
    init { TestStart.ensure() }

    private val network = NotificationNetwork.shared()

    /**
     * Sets the global app type before the view model is built and used; the setting stays in place
     * for later tests until it is changed again.
     */
    private fun inbox(businessId: String, type: AppType): NotificationViewModel {
        AppConfig.shared().appType = type
        return NotificationViewModel(Business(id = businessId))
    }

    @Test
    fun `a business lists its notifications, accepts a connection request and shows media`() = runBlocking {
        network.sendAsync(SendNotificationRequest("n-business", "customer-1", "CONNECTION_REQUEST", "Connect?")).getOrThrow()
        network.sendToAllAsync(SendBulkNotificationRequest("n-business", listOf("customer-1", "customer-2"), "OFFER", mediaUrl = "m.png")).getOrThrow()
        val inbox = inbox("n-business", AppType.BUSINESS)
        inbox.retrieve()
        // The expected 3 is the single connection request plus one bulk OFFER per recipient,
        // customer-1 and customer-2.
        val listed = inbox.getAllData().awaitValue { it.size == 3 }

        val request = listed.first { it.type == "CONNECTION_REQUEST" }
        inbox.acceptConnectionRequest(request)
        // Accepting must turn the same notification's status to ACCEPTED in the listed data.
        inbox.getAllData().awaitValue { all -> all.any { it.id == request.id && it.status == "ACCEPTED" } }

        // The view model's media file follows what is emitted to the shared
        // NotificationConnectionHandler repository; the last listed entry is expected to be an
        // OFFER carrying m.png.
        NotificationConnectionHandler.shared().repository.emitSelectedBannerMediaFile(listed.last())
        assertEquals("m.png", inbox.getMediaFile().value?.mediaUrl)
    }

    @Test
    fun `a customer app lists only its user's notifications and accepts nothing`() = runBlocking {
        network.sendToAllAsync(SendBulkNotificationRequest("c-business", listOf("user-1", "other"), "CONNECTION_REQUEST")).getOrThrow()
        val inbox = inbox("c-business", AppType.CUSTOMER)
        inbox.retrieve()
        // The inbox is shared with the other tests here: wait for this business's list.
        val mine = inbox.getAllData().awaitValue { list -> list.isNotEmpty() && list.all { it.business == "c-business" } }
        // Of the two recipients, only user-1's notification is expected in the customer app.
        assertEquals(listOf("user-1"), mine.map { it.user })

        inbox.acceptConnectionRequest(mine.single())
        delay(300)
        // After the pause the backend status is still blank, so a customer accept sends no change.
        assertEquals("", network.retrieveAsync(NotificationRetrieveRequest("c-business", "user-1")).getOrThrow().payload?.single()?.status)
        // Restores the shared app type for the other tests.
        AppConfig.shared().appType = AppType.BUSINESS
    }

    @Test
    fun `stored notifications stay shown when the backend has none`() = runBlocking {
        // The notification is written only to local storage; the backend holds nothing for
        // quiet-business.
        NotificationDatabaseTable().insert(Notification(id = "kept-1", business = "quiet-business", title = "Kept"))
        val inbox = inbox("quiet-business", AppType.BUSINESS)
        inbox.retrieve()
        // There is no change to await here, so a fixed pause gives retrieve time to finish before
        // the stored entry is checked.
        delay(300)
        assertEquals(listOf("Kept"), inbox.getAllData().value.map { it.title })
    }

    @Test
    fun `a refused connection request ends the loading`() = runBlocking {
        val inbox = inbox("refused-business", AppType.BUSINESS)
        inbox.acceptConnectionRequest(Notification(id = "no-such-notification"))
        // awaitValue returns the first value that satisfies the predicate, so it yields false once
        // loading has ended after the unknown id was refused.
        assertFalse(inbox.isLoading.awaitValue { !it })
    }
}
