/*
 * Fetches the analytics dashboard payload for a business and exposes the payload, a refreshing
 * flag and an error message as state flows. The payload flow is stored through the saved-state
 * holder, while the flag and the error are plain flows. fetchAnalytics sets the flag and launches
 * the request in the view model's scope. Then either the response callback or a caught exception
 * stores the outcome and clears the flag.
 */
package com.seldaro.commerce.feature.analytics.viewModel

import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.analytics.network.AnalyticsNetwork
import com.seldaro.core.feature.analytics.network.AnalyticsPayload
import com.seldaro.core.feature.analytics.network.RetrieveAnalyticsRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.state.SeldaroSavedState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for the Analytics module.
 *
 * A refresh keeps the previous payload in [analytics] while the new one
 * is loading; [isRefreshing] tells whether a request is in flight.
 */
class AnalyticsViewModel(
    savedState: SeldaroSavedState = SeldaroSavedState.inMemory(),
) : AppViewModel(savedState) {

    /**
     * Read and written through savedState under the "analytics" key using AnalyticsPayload's
     * serializer, with null as the initial value.
     */
    private val _analytics: MutableStateFlow<AnalyticsPayload?> =
        savedState.asMutableStateFlowNullable(
            key = "analytics",
            serializer = AnalyticsPayload.serializer(),
            initial = null,
        )
    val analytics: StateFlow<AnalyticsPayload?> = _analytics

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    /**
     * Pulls the dashboard payload for [businessId]. Optional date range.
     */
    fun fetchAnalytics(businessId: String, startDate: Long? = null, endDate: Long? = null) {
        // An empty id returns before any state changes, so the flag and the error keep their
        // earlier values.
        if (businessId.isEmpty()) return
        _isRefreshing.value = true
        _errorMessage.value = null

        scope.launch {
            try {
                AnalyticsNetwork.shared().retrieve(
                    RetrieveAnalyticsRequest(
                        businessId = businessId,
                        startDate = startDate,
                        endDate = endDate,
                    ),
                ) { response ->
                    val data = response?.payload
                    // A payload replaces the held one. Otherwise the old payload stays visible,
                    // and the response's message becomes the error, falling back to "Failed to
                    // load analytics" when the response is null or carries no message.
                    if (data != null) {
                        _analytics.value = data
                    } else {
                        _errorMessage.value = response?.message ?: "Failed to load analytics"
                        SeldaroLogger.w(TAG, "fetchAnalytics returned null payload")
                    }
                    _isRefreshing.value = false
                }
            } catch (t: Throwable) {
                // Cancellation is rethrown, so a cancelled scope is not reported as a load
                // failure.
                if (t is CancellationException) throw t
                SeldaroLogger.e(TAG, "fetchAnalytics failed: ${t.message}", t)
                // The last payload stays in place, and the exception's message, or the fallback
                // text, becomes the error.
                _errorMessage.value = t.message ?: "Failed to load analytics"
                _isRefreshing.value = false
            }
        }
    }

    companion object {
        private const val TAG = "AnalyticsViewModel"
    }
}
