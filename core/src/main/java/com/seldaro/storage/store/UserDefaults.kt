package com.seldaro.storage.store

import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the maker's key-value store: strings kept by key in memory for the life of the
 * process. A key never stored reads as an empty string.
 */
class UserDefaults private constructor() {

    companion object {
        private val instance by lazy { UserDefaults() }
        fun shared(): UserDefaults = instance
    }

    private val values = ConcurrentHashMap<String, String>()

    fun store(key: String, value: String) { values[key] = value }

    fun retrieve(key: String): String = values[key] ?: ""
}
