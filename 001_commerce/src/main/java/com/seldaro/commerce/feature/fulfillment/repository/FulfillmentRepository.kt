/*
 * Keeps one current fulfillment and a list of fulfillments in two StateFlows, exposed read-only,
 * and changed through the emit methods or clear.
 */
package com.seldaro.commerce.feature.fulfillment.repository

import com.seldaro.core.feature.fulfillment.model.Fulfillment

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Concrete implementation of [IFulfillmentRepository] holding fulfillment data in memory.
 */
class FulfillmentRepository : IFulfillmentRepository {

    /**
     * Starts with a default Fulfillment, so collectors always get a value before any emit.
     */
    private val _fulfillmentState = MutableStateFlow(Fulfillment())
    override val fulfillment: StateFlow<Fulfillment> = _fulfillmentState

    override suspend fun emitFulfillment(value: Fulfillment) {
        _fulfillmentState.emit(value)
    }

    /**
     * StateFlow skips a value equal to the current one, so emitting an equal list does not notify
     * collectors.
     */
    private val _allFulfillments = MutableStateFlow<List<Fulfillment>>(mutableListOf())
    override val allFulfillments: StateFlow<List<Fulfillment>> = _allFulfillments

    override suspend fun emitAllFulfillments(value: List<Fulfillment>) {
        _allFulfillments.emit(value)
    }

    /**
     * Not declared in IFulfillmentRepository, so callers need the concrete class. It sets the
     * values directly, so it needs no coroutine, and it restores the initial states.
     */
    fun clear() {
        _fulfillmentState.value = Fulfillment()
        _allFulfillments.value = mutableListOf()
    }
}
