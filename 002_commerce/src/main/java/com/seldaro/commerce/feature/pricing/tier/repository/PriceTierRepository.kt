/*
 * Keeps an in-memory list of price tiers and a loading flag as state flows for collectors to
 * observe. The public methods change the list by assigning a new list and match tiers by id, while
 * the internal suspend emitters set the same two flows.
 */
package com.seldaro.commerce.feature.pricing.tier.repository

import com.seldaro.core.feature.pricing.model.PriceTier
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

class PriceTierRepository {
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(
            "PriceTierRepository"
        )
    )

    private val _tiers = MutableStateFlow<List<PriceTier>>(emptyList())
    val tiers: StateFlow<List<PriceTier>> get() = _tiers

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> get() = _isLoading

    internal suspend fun emitTiers(value: List<PriceTier>) = _tiers.emit(value)

    internal suspend fun emitIsLoading(value: Boolean) = _isLoading.emit(value)

    /**
     * An empty id returns null at once, so a tier stored with an empty id is never found here.
     */
    fun findById(id: String): PriceTier? {
        if (id.isEmpty()) return null
        return _tiers.value.firstOrNull { it.id == id }
    }

    /**
     * Only the first tier with a matching id is replaced, and it keeps its position. With ids [a,
     * b], upserting b gives [a, b'], and upserting c gives [a, b, c].
     */
    fun addOrUpdate(tier: PriceTier) {
        val current = _tiers.value.toMutableList()
        val idx = current.indexOfFirst { it.id == tier.id }
        if (idx >= 0) current[idx] = tier else current.add(tier)
        // The StateFlow compares by equality, so if the new list equals the current one,
        // collectors are not notified.
        _tiers.value = current
    }

    /** Drops every tier with the id of [tier]. */
    fun removeTier(tier: PriceTier) {
        _tiers.value = _tiers.value.filterNot { it.id == tier.id }
    }

    fun setTiers(value: List<PriceTier>) {
        // Assigns at once, like addOrUpdate and clear, so tiers.value holds the new list when
        // this returns.
        _tiers.value = value
    }

    /**
     * Also resets the loading flag, which the other mutators leave alone.
     */
    fun clear() {
        _tiers.value = emptyList()
        _isLoading.value = false
    }

    companion object {
        /**
         * Looks up the instance from the global Koin container on each call.
         */
        fun shared(): PriceTierRepository = KoinPlatform.getKoin().get()
    }
}
