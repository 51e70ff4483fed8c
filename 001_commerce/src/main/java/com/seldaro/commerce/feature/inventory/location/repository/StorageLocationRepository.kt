/*
 * Holds storage location state in three StateFlows: the full list, one selected location, and a
 * zone list. Each flow is mutable only in a private field and is exposed read-only. It changes
 * only through the internal emit functions or through clear, so code outside the module can
 * observe the state but not change it.
 */
package com.seldaro.commerce.feature.inventory.location.repository

import com.seldaro.core.feature.inventory.location.model.StorageLocation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Repository for storage location data management.
 *
 * Manages StateFlow-based reactive data streams for storage location information.
 */
class StorageLocationRepository {

    private val _allLocations = MutableStateFlow<List<StorageLocation>>(mutableListOf())
    val allLocations: StateFlow<List<StorageLocation>> get() = _allLocations

    private val _selectedLocation = MutableStateFlow<StorageLocation?>(null)
    val selectedLocation: StateFlow<StorageLocation?> get() = _selectedLocation

    private val _zoneLocations = MutableStateFlow<List<StorageLocation>>(mutableListOf())
    val zoneLocations: StateFlow<List<StorageLocation>> get() = _zoneLocations

    // Internal functions to update state
    internal suspend fun emitAllLocations(value: List<StorageLocation>) {
        _allLocations.emit(value)
    }

    internal suspend fun emitSelectedLocation(value: StorageLocation?) {
        _selectedLocation.emit(value)
    }

    internal suspend fun emitZoneLocations(value: List<StorageLocation>) {
        _zoneLocations.emit(value)
    }

    /**
     * Resets all three flows in one call. Unlike the emit functions, it is not suspend and sets
     * value directly.
     */
    fun clear() {
        _allLocations.value = mutableListOf()
        _selectedLocation.value = null
        _zoneLocations.value = mutableListOf()
    }
}
