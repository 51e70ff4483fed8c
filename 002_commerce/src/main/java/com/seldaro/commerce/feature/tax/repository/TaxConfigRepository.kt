/*
 * Holds the current tax configuration and a loading flag as state flows that callers observe
 * read-only. The internal suspend emitters and the public setConfig and clear all write the same
 * two flows, so the last writer wins.
 */
package com.seldaro.commerce.feature.tax.repository

import com.seldaro.core.feature.tax.model.TaxConfig
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * In-memory holder for [TaxConfig].
 */
public class TaxConfigRepository internal constructor() {
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("TaxConfigRepository")
    )
    /**
     * A null value stands for "no configuration yet"; it is both the starting value and what clear
     * restores.
     */
    private val _config = MutableStateFlow<TaxConfig?>(null)
    public val config: StateFlow<TaxConfig?> = _config

    private val _isLoading = MutableStateFlow(false)
    public val isLoading: StateFlow<Boolean> = _isLoading

    internal suspend fun emitConfig(value: TaxConfig?) = _config.emit(value)
    internal suspend fun emitIsLoading(value: Boolean) = _isLoading.emit(value)
    /**
     * The value lands before this returns, so an immediate read of config shows it.
     */
    public fun setConfig(value: TaxConfig?) { _config.value = value }
    /**
     * Puts both flows back to their starting values at once, so observers see an idle, not-loaded
     * state rather than a leftover loading flag.
     */
    public fun clear() {
        _config.value = null
        _isLoading.value = false
    }
}
