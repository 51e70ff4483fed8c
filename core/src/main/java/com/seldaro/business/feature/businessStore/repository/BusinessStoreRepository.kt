/*
 * Holds the selected store as a StateFlow, seeded from the settings at construction and replaced
 * by selectStore.
 */
package com.seldaro.business.feature.businessStore.repository

import com.seldaro.core.feature.business.store.model.BusinessStore
import com.seldaro.core.setting
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Stand-in for the maker's business module: the selected store, from the settings
 * `SELDARO_BUSINESS_ID`, `SELDARO_STORE_ID` and `SELDARO_STORE_NAME`, or [selectStore].
 */
class BusinessStoreRepository {
    /**
     * The settings are read once, when the repository is built; a setting changed later is not
     * picked up.
     */
    private val _selectedStore = MutableStateFlow(
        BusinessStore(
            id = setting("seldaro.store.id", "SELDARO_STORE_ID") ?: "",
            businessId = setting("seldaro.business.id", "SELDARO_BUSINESS_ID") ?: "",
            name = setting("seldaro.store.name", "SELDARO_STORE_NAME") ?: "",
        )
    )
    /**
     * JvmName avoids a JVM clash between this property's getter and getSelectedStore(), which
     * would otherwise share the name getSelectedStore.
     */
    @get:JvmName("selectedStoreFlow")
    val selectedStore: StateFlow<BusinessStore> get() = _selectedStore

    fun getSelectedStore(): StateFlow<BusinessStore> = selectedStore

    /**
     * Collectors of selectedStore receive the new store; nothing else is changed.
     */
    fun selectStore(store: BusinessStore) { _selectedStore.value = store }
}
