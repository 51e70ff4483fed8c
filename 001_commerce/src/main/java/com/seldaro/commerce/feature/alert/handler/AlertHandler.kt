/*
 * Turns alert requests into emissions on an AlertRepository taken from Koin, with each request
 * launched as its own coroutine on a scope from SeldaroScope.create(). Every method emits its
 * flag, title, message and callbacks first and emitAlertTrigger last, so the trigger follows the
 * values it announces.
 */
package com.seldaro.commerce.feature.alert.handler

import com.seldaro.commerce.feature.alert.repository.AlertRepository
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class AlertHandler {

    /**
     * Resolved from Koin when the handler is constructed, so an AlertRepository binding must
     * already be registered.
     */
    val repository: AlertRepository = KoinPlatform.getKoin().get<AlertRepository>()

    private val scope: CoroutineScope = SeldaroScope.create()

    fun showAlert(title: String, message: String) {
        // Returns at once, and the emissions then run one after another inside the launched
        // coroutine.
        scope.launch {
            repository.emitTitle(title)
            repository.emitMessage(message)
            repository.emitAlertTrigger()
        }
    }

    fun showSuccessAlert(title: String, message: String) {
        scope.launch {
            // Only the success and confirmation variants emit a flag, while the plain variants
            // emit none.
            repository.emitIsSuccess(true)
            repository.emitTitle(title)
            repository.emitMessage(message)
            repository.emitAlertTrigger()
        }
    }

    fun showAlert(title: String, message: String, onPositiveClick: () -> Unit) {
        scope.launch {
            repository.emitTitle(title)
            repository.emitMessage(message)
            repository.emitOnPositiveClick(onPositiveClick)
            repository.emitAlertTrigger()
        }
    }

    fun showSuccessAlert(title: String, message: String, onPositiveClick: () -> Unit) {
        scope.launch {
            repository.emitIsSuccess(true)
            repository.emitTitle(title)
            repository.emitMessage(message)
            repository.emitOnPositiveClick(onPositiveClick)
            repository.emitAlertTrigger()
        }
    }

    fun showConfirmationAlert(
        title: String,
        message: String,
        onNegativeClick: () -> Unit,
        onPositiveClick: () -> Unit
    ) {
        scope.launch {
            repository.emitIsConfirmation(true)
            repository.emitTitle(title)
            repository.emitMessage(message)
            repository.emitOnPositiveClick(onPositiveClick)
            repository.emitOnNegativeClick(onNegativeClick)
            repository.emitAlertTrigger()
        }
    }

    companion object {
        /**
         * Looks AlertHandler up in Koin on every call, so whether the same instance returns
         * depends on its registration.
         */
        fun shared(): AlertHandler = KoinPlatform.getKoin().get<AlertHandler>()
    }

}
