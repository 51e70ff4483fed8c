/*
 * Checks AlertViewModel against the shared AlertHandler. Alerts and confirmations raised on the
 * handler show up in the view model, timed toasts and alerts hide themselves, and a tenant switch
 * resets the alert state. Visibility changes are awaited through awaitValue, which fails after 10
 * seconds.
 */
package com.seldaro.commerce.feature.alert

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.alert.handler.AlertHandler
import com.seldaro.commerce.feature.alert.viewModel.AlertViewModel
import com.seldaro.core.multitenant.TenantSwitchBroadcast
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.seldaro.commerce.awaitValue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class AlertJobTest {
    init { TestStart.ensure() }

    private val alerts = AlertViewModel()
    private val handler = AlertHandler.shared()

    @Test
    fun `an alert and a confirmation are shown, answered and dismissed`() = runBlocking {
        delay(500) // the view model starts collecting the handler's alerts in the background
        handler.showAlert("Stock low", "Only 2 left")
        alerts.isAlertVisible.awaitValue { it }
        assertEquals("Only 2 left", alerts.message.value)
        alerts.dismissAlert()
        // Dismissing must hide the alert before the confirmation is raised, so the visible state
        // seen next belongs to the confirmation.
        alerts.isAlertVisible.awaitValue { !it }

        var answer = ""
        // The negative action is passed before the positive one, so the negative click must set
        // answer to "no".
        handler.showConfirmationAlert("Delete?", "Acme goes", { answer = "no" }, { answer = "yes" })
        alerts.isAlertVisible.awaitValue { it }
        assertTrue(alerts.isConfirmation.value)
        // onNegativeClick holds a function, and calling its value runs the action the handler was
        // given.
        alerts.onNegativeClick.value()
        assertEquals("no", answer)
    }

    @Test
    fun `a toast and a shown alert stay visible for the default time, then hide`() = runBlocking {
        alerts.showAlert()
        alerts.showToast()
        alerts.isAlertVisible.awaitValue { it }
        alerts.isToastVisible.awaitValue { it }
        alerts.startAlertCountDown()
        alerts.toastTimer.awaitValue { it == 1 } // defaultTime - 1 seconds on
        // At this point both items are still shown and the alert timer has not yet reached 0.
        assertTrue(alerts.isToastVisible.value && alerts.isAlertVisible.value && alerts.alertTimer.value > 0)
        alerts.isToastVisible.awaitValue { !it }
        alerts.isAlertVisible.awaitValue { !it }
        // Once both have hidden, both timers stand at 0.
        assertEquals(0 to 0, alerts.toastTimer.value to alerts.alertTimer.value)
    }

    @Test
    fun `a tenant switch clears the alert state`() = runBlocking {
        delay(500) // the view model starts collecting the handler's alerts in the background
        handler.showSuccessAlert("Saved", "Brand created")
        alerts.isAlertVisible.awaitValue { it }
        val appId = SeldaroClientConfig.appId
        // Switching to another app id and back to the current one must reset the success flag and
        // empty the title.
        TenantSwitchBroadcast.broadcast("$appId-other")
        TenantSwitchBroadcast.broadcast(appId)
        assertFalse(alerts.isSuccess.value)
        assertEquals("", alerts.title.value)
    }
}
