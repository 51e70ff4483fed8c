/*
 * Keeps the dashboard's metrics, customer analytics and sales analytics, with a loading flag and
 * an error message, in state flows that are exposed publicly as read-only views. Code in the same
 * module writes them through the internal emit and process methods, and clear puts every flow back
 * to its starting value.
 */
package com.seldaro.commerce.feature.analytics.repository

import com.seldaro.core.feature.analytics.model.CustomerAnalytics
import com.seldaro.core.feature.analytics.model.DashboardMetrics
import com.seldaro.core.feature.analytics.model.SalesAnalytics
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DashboardAnalyticsRepository {

    /**
     * Null means nothing has been loaded yet, or clear has run; the public property is this same
     * flow typed read-only.
     */
    private val _metrics = MutableStateFlow<DashboardMetrics?>(null)
    val metrics: StateFlow<DashboardMetrics?> = _metrics

    private val _customerAnalytics = MutableStateFlow<CustomerAnalytics?>(null)
    val customerAnalytics: StateFlow<CustomerAnalytics?> = _customerAnalytics

    private val _salesAnalytics = MutableStateFlow<SalesAnalytics?>(null)
    val salesAnalytics: StateFlow<SalesAnalytics?> = _salesAnalytics

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    /**
     * MutableStateFlow.emit never suspends; it sets the value, and collectors see no update when
     * the new value equals the current one.
     */
    internal suspend fun emitMetrics(value: DashboardMetrics?) = _metrics.emit(value)
    internal suspend fun emitCustomerAnalytics(value: CustomerAnalytics?) = _customerAnalytics.emit(value)
    internal suspend fun emitSalesAnalytics(value: SalesAnalytics?) = _salesAnalytics.emit(value)
    internal suspend fun emitIsLoading(value: Boolean) = _isLoading.emit(value)
    internal suspend fun emitErrorMessage(value: String?) = _errorMessage.emit(value)

    /**
     * A fetch's result ends loading; a null result (the network's failure) keeps the last value
     * and sets an error message.
     */
    internal suspend fun processMetrics(value: DashboardMetrics?) =
        finish(value, "Failed to load metrics") { emitMetrics(it) }
    internal suspend fun processCustomerAnalytics(value: CustomerAnalytics?) =
        finish(value, "Failed to load customer analytics") { emitCustomerAnalytics(it) }
    internal suspend fun processSalesAnalytics(value: SalesAnalytics?) =
        finish(value, "Failed to load sales analytics") { emitSalesAnalytics(it) }

    /**
     * A non-null value goes to the given emit lambda; null stores the error text instead, and
     * loading is switched off in both cases. Example: processMetrics(null) leaves metrics
     * unchanged, sets errorMessage to "Failed to load metrics" and sets isLoading to false.
     */
    private suspend fun <T> finish(value: T?, error: String, emit: suspend (T) -> Unit) {
        if (value != null) emit(value) else emitErrorMessage(error)
        emitIsLoading(false)
    }

    /**
     * Plain value assignments, so it can be called outside a coroutine.
     */
    fun clear() {
        _metrics.value = null
        _customerAnalytics.value = null
        _salesAnalytics.value = null
        _isLoading.value = false
        _errorMessage.value = null
    }
}
