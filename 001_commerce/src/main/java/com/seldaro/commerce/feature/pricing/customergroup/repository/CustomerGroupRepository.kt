/*
 * Holds an in-memory list of customer groups and a loading flag as state flows, exposed to
 * observers through read-only views. Callers upsert by id, remove, replace or clear the list. Most
 * writes assign the flow value directly, but setGroups emits from a background coroutine. A shared
 * instance comes from Koin's root scope.
 */
package com.seldaro.commerce.feature.pricing.customergroup.repository

import com.seldaro.core.feature.pricing.model.CustomerGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class CustomerGroupRepository {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _groupsState = MutableStateFlow<List<CustomerGroup>>(emptyList())
    private val _isLoadingState = MutableStateFlow(false)

    val groups: StateFlow<List<CustomerGroup>> = _groupsState
    val isLoading: StateFlow<Boolean> = _isLoadingState

    internal suspend fun emitGroups(value: List<CustomerGroup>) {
        _groupsState.emit(value)
    }

    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }

    /**
     * An empty id returns null without scanning the list.
     */
    fun findById(id: String): CustomerGroup? {
        if (id.isNotEmpty()) {
            return _groupsState.value.find { it.id == id }
        }
        return null
    }

    /**
     * Replaces the first group with a matching id in place, keeping its position, and otherwise
     * appends; for example, upserting b into [a, b] gives [a, b'].
     */
    fun addOrUpdate(group: CustomerGroup) {
        val current = _groupsState.value.toMutableList()
        val index = current.indexOfFirst { it.id == group.id }
        if (index >= 0) {
            current[index] = group
        } else {
            current.add(group)
        }
        _groupsState.value = current
    }

    fun remove(id: String) {
        val current = _groupsState.value.toMutableList()
        current.removeAll { it.id == id }
        _groupsState.value = current
    }

    /**
     * The emit runs on the Default dispatcher, so a read right after this returns may still see
     * the old list.
     */
    fun setGroups(value: List<CustomerGroup>) {
        scope.launch {
            _groupsState.emit(value)
        }
    }

    fun clear() {
        _groupsState.value = emptyList()
        _isLoadingState.value = false
    }

    companion object {
        fun shared(): CustomerGroupRepository {
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get<CustomerGroupRepository>()
        }
    }
}
