/*
 * Declares the remote operations for storage locations: create, update, delete, fetch one, and
 * list by warehouse or by zone. Each is a suspend function that delivers its outcome through an
 * onResult callback instead of a return value. Every callback takes a nullable response, so
 * callers must handle a null result.
 */
package com.seldaro.commerce.feature.inventory.location.network

import com.seldaro.core.feature.inventory.location.network.CreateStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.CreateStorageLocationResponse
import com.seldaro.core.feature.inventory.location.network.DeleteStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.DeleteStorageLocationResponse
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationResponse
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationsByWarehouseRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationsByZoneRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationsResponse
import com.seldaro.core.feature.inventory.location.network.UpdateStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.UpdateStorageLocationResponse

/**
 * Network interface for storage location operations.
 */
interface IStorageLocationNetwork {
    /**
     * Create, update and delete each take a request object and report back with their own matching
     * response type.
     */
    suspend fun create(
        request: CreateStorageLocationRequest,
        onResult: (CreateStorageLocationResponse?) -> Unit
    )

    suspend fun update(
        request: UpdateStorageLocationRequest,
        onResult: (UpdateStorageLocationResponse?) -> Unit
    )

    suspend fun delete(
        request: DeleteStorageLocationRequest,
        onResult: (DeleteStorageLocationResponse?) -> Unit
    )

    /**
     * Fetches a single location, so its response type differs from the one the two list queries
     * use.
     */
    suspend fun retrieve(
        request: RetrieveStorageLocationRequest,
        onResult: (RetrieveStorageLocationResponse?) -> Unit
    )

    /**
     * Both list queries use RetrieveStorageLocationsResponse, so one callback handler can serve
     * either the warehouse or the zone listing.
     */
    suspend fun listByWarehouse(
        request: RetrieveStorageLocationsByWarehouseRequest,
        onResult: (RetrieveStorageLocationsResponse?) -> Unit
    )

    suspend fun listByZone(
        request: RetrieveStorageLocationsByZoneRequest,
        onResult: (RetrieveStorageLocationsResponse?) -> Unit
    )
}
