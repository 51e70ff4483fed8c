/*
 * Holds an in-memory list of price tiers and a loading flag as state flows for observers to
 * collect. Callers write through either the suspending internal emit methods or the immediate
 * setters, and look up single tiers by id in the current list.
 */
package com.seldaro.commerce.feature.pricing.tier.repository

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.pricing.model.PriceTier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PriceTierRepository {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _tiersState = MutableStateFlow<List<PriceTier>>(emptyList())
    val tiers: StateFlow<List<PriceTier>> get() = _tiersState

    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> get() = _isLoadingState

    internal suspend fun emitTiers(value: List<PriceTier>) {
        _tiersState.emit(value)
    }

    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }

    /**
     * Returns null for an empty id without scanning; otherwise returns the first tier with a
     * matching id, so with duplicate ids the earliest wins.
     */
    fun findById(id: String): PriceTier? {
        if (id.isEmpty()) return null
        return _tiersState.value.firstOrNull { it.id == id }
    }

    /**
     * Works on a copy: replaces the first tier with the same id in place, or appends; for example,
     * [a, b] plus b' gives [a, b'], and plus c gives [a, b, c].
     */
    fun addOrUpdate(tier: PriceTier) {
        val current = _tiersState.value.toMutableList()
        val index = current.indexOfFirst { it.id == tier.id }
        if (index >= 0) current[index] = tier else current.add(tier)
        _tiersState.value = current
    }

    fun setTiers(value: List<PriceTier>) {
        // Assigns at once, like addOrUpdate and clear, so tiers.value holds the new list as soon
        // as this returns.
        _tiersState.value = value
    }

    companion object {
        /**
         * Obtains the instance from SeldaroKoin.get() instead of constructing one; whether each
         * call returns the same instance depends on how it is registered there.
         */
        fun shared(): PriceTierRepository = SeldaroKoin.get()
    }

    /**
     * Resets both flows to their initial values: an empty list and not loading.
     */
    fun clear() {
        _tiersState.value = emptyList()
        _isLoadingState.value = false
    }
}
