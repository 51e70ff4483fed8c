/*
 * Stores locations in two zones through the network, lists one zone, and lets the handler filter
 * it by availability and by temperature. In-memory cases pin down what counts as available and how
 * temperatures are matched, and a last test checks the failure for an unknown id.
 */
package com.seldaro.commerce.feature.inventory.location

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.inventory.location.handler.StorageLocationHandler
import com.seldaro.commerce.feature.inventory.location.network.StorageLocationNetwork
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.location.model.StorageLocation
import com.seldaro.core.feature.inventory.location.network.CreateStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationsByZoneRequest
import com.seldaro.core.feature.inventory.location.network.UpdateStorageLocationRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class StorageLocationJobTest {
    init { TestStart.ensure() }

    private val network = StorageLocationNetwork.shared()
    private val handler = StorageLocationHandler.shared()

    @Test
    fun `locations of a zone are listed, and the handler picks the available and the chilled ones`() = runBlocking {
        // The chilled location starts with 9 of its 10 places occupied.
        val cold = network.createAsync(CreateStorageLocationRequest("wh-t", "Z", "CHILLED", capacity = 10, currentOccupancy = 9)).getOrThrow().payload!!
        network.createAsync(CreateStorageLocationRequest("wh-t", "Z", "FROZEN", capacity = 4, currentOccupancy = 1)).getOrThrow()
        // This location is in zone Y, so the zone Z listing below leaves it out.
        network.createAsync(CreateStorageLocationRequest("wh-t", "Y", "CHILLED", capacity = 4)).getOrThrow()
        // Raising occupancy to 10 makes the chilled location full.
        network.updateAsync(UpdateStorageLocationRequest(cold.id!!, currentOccupancy = 10)).getOrThrow()

        // Zone Z holds the full chilled location and the frozen one, which has 1 of 4 places used.
        val zone = network.listByZoneAsync(RetrieveStorageLocationsByZoneRequest("wh-t", "Z")).getOrThrow().payload!!
        // Only the frozen location still has room, so it is the only one available.
        assertEquals(listOf("FROZEN"), handler.availableLocations(zone).map { it.temperature })
        // The temperature filter keeps the full chilled location, so fullness plays no part in it.
        assertEquals(listOf(cold.id), handler.locationsByTemperature(zone, "CHILLED").map { it.id })
    }

    @Test
    fun `inactive, full and zero-capacity locations are not available, and temperature matches exactly`() {
        // a has room; b is inactive; c has zero capacity; d is full and spells its temperature in
        // lower case.
        val locations = listOf(
            StorageLocation("a", capacity = 5, currentOccupancy = 4),
            StorageLocation("b", capacity = 5, currentOccupancy = 4, isActive = false),
            StorageLocation("c", capacity = 0),
            StorageLocation("d", temperature = "chilled", capacity = 5, currentOccupancy = 5),
        )
        // Only a is active, has a non-zero capacity and is below capacity.
        assertEquals(listOf("a"), handler.availableLocations(locations).map { it.id })
        // The lower-case chilled on d does not match CHILLED, so the match is case-sensitive.
        assertTrue(handler.locationsByTemperature(locations, "CHILLED").isEmpty())
    }

    @Test
    fun `retrieving an unknown location fails with the server's status`() = runBlocking {
        // An unknown id fails with a server error holding status 404.
        val error = network.retrieveAsync(RetrieveStorageLocationRequest("no-such-location")).exceptionOrNull()
        assertTrue(error is ApiError.Server && error.status == 404, "$error")
    }
}
