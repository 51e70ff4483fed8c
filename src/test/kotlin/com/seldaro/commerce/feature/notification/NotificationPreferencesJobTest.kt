/*
 * Covers notification preferences and channels through the shared NotificationPreferencesNetwork,
 * along with the validation rules of NotificationPreferencesHandler. The first test runs
 * preferences and channels through create, read, update and delete, mixing callback calls with
 * Async calls that return a Result. It also checks the failure forms: a 404 ApiError.Server for a
 * repeated delete and null through a callback for an unknown user. The other two tests pin which
 * channel types and quiet-hour pairs the handler accepts.
 */
package com.seldaro.commerce.feature.notification

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.notification.preferences.handler.NotificationPreferencesHandler
import com.seldaro.commerce.feature.notification.preferences.network.NotificationPreferencesNetwork
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.preferences.network.CreateNotificationChannelRequest
import com.seldaro.core.feature.notification.preferences.network.CreateNotificationPreferencesRequest
import com.seldaro.core.feature.notification.preferences.network.DeleteNotificationChannelRequest
import com.seldaro.core.feature.notification.preferences.network.UpdateNotificationChannelRequest
import com.seldaro.core.feature.notification.preferences.network.UpdateNotificationPreferencesRequest
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class NotificationPreferencesJobTest {
    init { TestStart.ensure() }

    private val handler = NotificationPreferencesHandler.shared()
    private val network = NotificationPreferencesNetwork.shared()

    @Test
    fun `preferences and channels are stored, read back, changed and removed`() = runBlocking {
        val made = awaitCallback { network.createPreferences(CreateNotificationPreferencesRequest("pref-user", listOf("SMS"), "21:00", "06:00"), it) }
        // The update sends only quietHoursEnd; quietHoursStart must stay 21:00.
        val changed = network.updatePreferencesAsync(UpdateNotificationPreferencesRequest(made!!.payload!!.id!!, "pref-user", quietHoursEnd = "07:30"))
        assertEquals("21:00" to "07:30", changed.getOrThrow().payload!!.let { it.quietHoursStart to it.quietHoursEnd })
        // The update must leave the channel list from creation unchanged.
        assertEquals(listOf("SMS"), awaitCallback { network.retrievePreferences("pref-user", it) }?.payload?.channels)

        val mail = awaitCallback { network.createChannel(CreateNotificationChannelRequest("pref-business", "EMAIL", "Mail"), it) }!!.payload!!
        network.createChannelAsync(CreateNotificationChannelRequest("pref-business", "PUSH", "Push")).getOrThrow()
        // The result of disabling EMAIL is not checked here; the listing below checks it.
        awaitCallback { network.updateChannel(UpdateNotificationChannelRequest(mail.id!!, "pref-business", isEnabled = false), it) }
        val listed = awaitCallback { network.retrieveChannels("pref-business") { r -> it(r) } }?.payload.orEmpty()
        // Channels are listed in creation order, with EMAIL now disabled and PUSH still enabled.
        assertEquals(listOf("EMAIL" to false, "PUSH" to true), listed.map { it.type to it.isEnabled })
        // Passing a type filters the channel list down to that type.
        assertEquals(listOf("PUSH"), network.retrieveChannelsAsync("pref-business", "PUSH").getOrThrow().payload?.map { it.type })

        assertEquals("SUCCESS", awaitCallback { network.deleteChannel(DeleteNotificationChannelRequest(mail.id!!, "pref-business"), it) }?.status)
        // Deleting the same id a second time fails in the Result form with status 404.
        val again = network.deleteChannelAsync(DeleteNotificationChannelRequest(mail.id!!, "pref-business")).exceptionOrNull()
        assertTrue(again is ApiError.Server && again.status == 404)
        // An unknown user gives null through the callback.
        assertNull(awaitCallback { network.retrievePreferences("no-such-user", it) })
    }

    @Test
    fun `channel types are the five upper-case names`() {
        // All five upper-case names pass, while a lower-case spelling and an unlisted type both
        // fail.
        assertTrue(listOf("EMAIL", "SMS", "PUSH", "WHATSAPP", "IN_APP").all(handler::isValidChannelType))
        assertFalse(handler.isValidChannelType("email") || handler.isValidChannelType("FAX"))
    }

    @Test
    fun `quiet hours are both blank or both two-digit 24-hour times, across midnight too`() {
        // Two blank values pass, and whitespace counts as blank; a start later than the end, 22:00
        // to 07:00, also passes as a span across midnight.
        assertTrue(handler.isValidQuietHours(" ", "") && handler.isValidQuietHours("22:00", "07:00"))
        // A pair with only one side blank fails.
        assertFalse(handler.isValidQuietHours("22:00", " ") || handler.isValidQuietHours("", "07:00"))
        // A single-digit hour such as 9:30 fails, and 24:00 is out of range.
        assertFalse(handler.isValidQuietHours("9:30", "10:00") || handler.isValidQuietHours("23:00", "24:00"))
        // A minute of 60 is out of range.
        assertFalse(handler.isValidQuietHours("12:60", "13:00"))
    }
}
