package com.seldaro.commerce.feature.alert.viewModel

import androidx.compose.runtime.Stable
import com.seldaro.commerce.feature.alert.handler.AlertHandler
import com.seldaro.commerce.feature.alert.repository.AlertRepository
import com.seldaro.core.app.AppViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

@Stable
class AlertViewModel: AppViewModel() {

    val defaultTime = 5
    val repository: AlertRepository = AlertHandler.shared().repository

    val timer: StateFlow<Int> = repository.timer
    val alertTimer: StateFlow<Int> = repository.alertTimer
    val toastTimer: StateFlow<Int> = repository.toastTimer
    val isVisible: StateFlow<Boolean> = repository.isVisible()
    val isAlertVisible: StateFlow<Boolean> = repository.isAlertVisible()
    val isToastVisible: StateFlow<Boolean> = repository.isToastVisible()
    val isSuccess: StateFlow<Boolean> = repository.isSuccess()
    val isConfirmation: StateFlow<Boolean> = repository.isConfirmation()
    val title: StateFlow<String> = repository.title
    val message: StateFlow<String> = repository.message
    val onPositiveClick: StateFlow<() -> Unit> = repository.onPositiveClick
    val onNegativeClick: StateFlow<() -> Unit> = repository.onNegativeClick

    private var countDownJob: Job? = null
    private var toastCountDownJob: Job? = null
    private var alertCountDownJob: Job? = null

    init {
        // Every alert trigger from the repository shows the alert.
        scope.launch {
            repository.alertTrigger.collect {
                showAlert()
            }
        }
    }

    fun show() {
        scope.launch {
            countDownJob?.cancel()
            repository.emitTimer(defaultTime)
            repository.emitIsVisible(true)
            // Each call replaces any countdown chain already running.
            startCountDown()
        }
    }

    fun showAlert() {
        scope.launch {
            repository.emitAlertTimer(defaultTime)
            repository.emitIsAlertVisible(true)
        }
    }

    fun dismissAlert() {
        scope.launch {
            repository.emitIsAlertVisible(false)
        }
    }

    fun showToast() {
        scope.launch {
            toastCountDownJob?.cancel()
            repository.emitToastTimer(defaultTime)
            repository.emitIsToastVisible(true)
            startToastCountDown()
        }
    }

    /**
     * Counts timer down by one each second by relaunching itself on every tick, then hides at
     * zero. From 5 it emits 4, 3, 2, 1, 0 and hides about five seconds later. show() sets timer to
     * defaultTime first; called alone, a value already at zero hides at once.
     */
    fun startCountDown() {
        // Replaces any chain still running, so two chains never count the same timer down.
        countDownJob?.cancel()
        countDownJob = scope.launch {
            if(timer.value > 0) {
                delay(1000)
                // Reads the value again after the delay, so a timer set elsewhere mid-count takes
                // effect on the next tick.
                repository.emitTimer(timer.value - 1)
                startCountDown()
            } else {
                repository.emitIsVisible(false)
            }
        }
    }

    fun startAlertCountDown() {
        alertCountDownJob?.cancel()
        alertCountDownJob = scope.launch {
            if(alertTimer.value > 0) {
                delay(1000)
                repository.emitAlertTimer(alertTimer.value - 1)
                startAlertCountDown()
            } else {
                repository.emitIsAlertVisible(false)
            }
        }
    }

    /**
     * Steps the same way as startCountDown, using toastTimer and toast visibility.
     */
    fun startToastCountDown() {
        toastCountDownJob?.cancel()
        toastCountDownJob = scope.launch {
            if(toastTimer.value > 0) {
                delay(1000)
                repository.emitToastTimer(toastTimer.value - 1)
                startToastCountDown()
            } else {
                repository.emitIsToastVisible(false)
            }
        }
    }
}
