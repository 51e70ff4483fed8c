package com.seldaro.core.state

import com.seldaro.core.network.AppJson
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable

/**
 * View-model state that outlives the view model: values are kept by key as JSON, and a state flow
 * made for a key starts from the value saved under it.
 */
class SeldaroSavedState private constructor(private val values: MutableMap<String, String>) {

    companion object {
        fun inMemory(): SeldaroSavedState = SeldaroSavedState(ConcurrentHashMap())
    }

    fun contains(key: String): Boolean = values.containsKey(key)

    fun <T> get(key: String, serializer: KSerializer<T>): T? =
        values[key]?.let { AppJson.json.decodeFromString(serializer, it) }

    fun <T> set(key: String, serializer: KSerializer<T>, value: T) {
        values[key] = AppJson.json.encodeToString(serializer, value)
    }

    /** A flow starting from the saved value (else [initial]); each value it takes is saved. */
    fun <T> asMutableStateFlow(key: String, serializer: KSerializer<T>, initial: T): MutableStateFlow<T> =
        SavedStateFlow(this, key, serializer, if (contains(key)) get(key, serializer) as T else initial)

    fun <T : Any> asMutableStateFlowNullable(key: String, serializer: KSerializer<T>, initial: T?): MutableStateFlow<T?> =
        asMutableStateFlow(key, serializer.nullable, initial)
}

/** A state flow that saves every value it is given under its key. */
private class SavedStateFlow<T>(
    private val state: SeldaroSavedState,
    private val key: String,
    private val serializer: KSerializer<T>,
    initial: T,
    private val flow: MutableStateFlow<T> = MutableStateFlow(initial),
) : MutableStateFlow<T> by flow {
    override var value: T
        get() = flow.value
        set(v) { flow.value = v; state.set(key, serializer, v) }

    override suspend fun emit(value: T) { this.value = value }
    override fun tryEmit(value: T): Boolean { this.value = value; return true }
    override fun compareAndSet(expect: T, update: T): Boolean =
        flow.compareAndSet(expect, update).also { if (it) state.set(key, serializer, update) }
}
