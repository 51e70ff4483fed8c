package com.seldaro.commerce.feature.inventory.location.handler

import com.seldaro.commerce.feature.inventory.location.repository.StorageLocationRepository
import com.seldaro.core.feature.inventory.location.model.StorageLocation
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

/**
 * Domain handler for storage location operations.
 *
 * Contains domain-specific filtering logic for storage locations.
 */
class StorageLocationHandler : DomainHandler<Any>() {

    /**
     * Resolved from Koin when the handler is constructed, so Koin must be started and
     * StorageLocationRepository registered before this class is created, or construction fails.
     */
    val repository = KoinPlatform.getKoin().get<StorageLocationRepository>()

    companion object {
        fun shared(): StorageLocationHandler {
            // Returns whatever instance Koin provides; whether it is shared depends on how the
            // handler is registered.
            return KoinPlatform.getKoin().get<StorageLocationHandler>()
        }
    }

    /**
     * Get available storage locations (active and not at capacity).
     */
    fun availableLocations(locations: List<StorageLocation>): List<StorageLocation> {
        // Strict less-than: capacity 10 with occupancy 10 is excluded, and a capacity of zero
        // never qualifies.
        return locations.filter { it.isActive && it.currentOccupancy < it.capacity }
    }

    /**
     * Get locations by temperature zone.
     */
    fun locationsByTemperature(
        locations: List<StorageLocation>,
        temperature: String
    ): List<StorageLocation> {
        // Exact, case-sensitive string comparison, so differently cased zone names do not match.
        return locations.filter { it.temperature == temperature }
    }
}
