package com.seldaro.commerce.feature.pricing.customergroup.repository

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.pricing.model.CustomerGroup
import com.seldaro.core.handler.SeldaroScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CustomerGroupRepository() {

    companion object {
        fun shared(): CustomerGroupRepository = SeldaroKoin.get()
    }

    /**
     * SupervisorJob keeps the scope alive after a failed launch, so later launches still
     * run.
     */
    private val scope =
        CoroutineScope(
            SupervisorJob() + Dispatchers.Default +
                    SeldaroScope.loggingExceptionHandler(
                        tag = "CustomerGroupRepository"
                    )
        )

    private val _groupsState = MutableStateFlow<List<CustomerGroup>>(emptyList())
    val groups: StateFlow<List<CustomerGroup>> = _groupsState

    private val _isLoadingState = MutableStateFlow<Boolean>(false)
    val isLoading: StateFlow<Boolean> = _isLoadingState

    internal suspend fun emitGroups(value: List<CustomerGroup>) {
        _groupsState.emit(value)
    }

    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }

    /**
     * The new list is set before this returns, so a findById or addOrUpdate right after sees it.
     */
    fun setGroups(value: List<CustomerGroup>) {
        _groupsState.value = value
    }

    fun findById(id: String): CustomerGroup? {
        // An empty id returns null without searching, even if a stored group has an empty id.
        if (id.isEmpty()) return null
        return _groupsState.value.firstOrNull { it.id == id }
    }

    fun addOrUpdate(group: CustomerGroup) {
        // Edits a copy and assigns a new list; StateFlow skips a value equal to the current one,
        // so an unchanged result emits nothing. The first match is replaced in place; otherwise
        // the group is appended.
        val current = _groupsState.value.toMutableList()
        val index = current.indexOfFirst { it.id == group.id }
        if (index >= 0) current[index] = group else current.add(group)
        _groupsState.value = current
    }

    fun remove(id: String) {
        val current = _groupsState.value.toMutableList()
        current.removeAll { it.id == id }
        _groupsState.value = current
    }

    fun clear() {
        _groupsState.value = emptyList()
        _isLoadingState.value = false
    }
}
