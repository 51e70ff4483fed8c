/*
 * Holds the list of returns and the current return in mutable state flows that start empty. Only
 * read-only views are public, and writes go through internal suspend emitters. clear() restores
 * both flows to their starting values.
 */
package com.seldaro.commerce.feature.returns.repository

import com.seldaro.core.feature.returns.model.ReturnRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

class ReturnRepository {

    companion object {
        fun shared(): ReturnRepository {
            return KoinPlatform.getKoin().get()
        }
    }

    private val _allReturnsState = MutableStateFlow<List<ReturnRequest>>(arrayListOf())
    val allReturns: StateFlow<List<ReturnRequest>>
        get() = _allReturnsState
    internal suspend fun emitAllReturns(value: List<ReturnRequest>) = _allReturnsState.emit(value)

    private val _currentReturnState = MutableStateFlow(ReturnRequest())
    val currentReturn: StateFlow<ReturnRequest>
        get() = _currentReturnState
    internal suspend fun emitCurrentReturn(value: ReturnRequest) = _currentReturnState.emit(value)

    fun findById(id: String): ReturnRequest? {
        // An empty id returns null without searching. Otherwise the list is scanned in order and
        // the first return with a matching id is returned.
        if (id.isEmpty()) return null
        return _allReturnsState.value.firstOrNull { it.id == id }
    }

    fun clear() {
        // Sets values directly rather than emitting, so this can be called outside a coroutine.
        _allReturnsState.value = arrayListOf()
        _currentReturnState.value = ReturnRequest()
    }
}
