package com.seldaro.commerce.feature.inventory.repository

import com.seldaro.core.feature.inventory.inventory.model.Inventory
import kotlinx.coroutines.flow.StateFlow

/**
 * Read-only inventory states, each with its own suspending emit. The lowest/highest and min/max
 * pairs are separate states, and nothing here keeps them in step.
 */
interface IInventoryRepository {

    /**
     * Search Query
     * */
    val searchQuery: StateFlow<String>

    /**
     * Inventory Data
     * This is list of All inventory data
     * */
    val allInventories: StateFlow<List<Inventory>>

    /**
     * Product Inventory Data
     * This is list of product inventory
     * */
    val productInventory: StateFlow<List<Inventory>>

    /**
     * Lowest Price Product Data
     * This is lowest price product
     * */
    val lowestPriceProduct: StateFlow<Inventory?>

    /**
     * Highest Price Product Data
     * This is highest price product
     * */
    val highestPriceProduct: StateFlow<Inventory?>


    // Min price product //
    val minPriceProduct: StateFlow<Inventory?>


    // Max price product //
    val maxPriceProduct: StateFlow<Inventory?>

    /**
     * Emitting new values to the states above
     * */
    suspend fun emitSearchQueryState(value: String)

    /**
     * Each emit replaces the whole value. Emitting null clears that product state.
     */
    suspend fun emitAllInventoriesState(value: List<Inventory>)

    suspend fun emitProductInventoryState(value: List<Inventory>)

    suspend fun emitLowestPriceProductState(value: Inventory?)

    suspend fun emitHighestPriceProductState(value: Inventory?)

    suspend fun emitMinPriceProductState(value: Inventory?)

    suspend fun emitMaxPriceProductState(value: Inventory?)
}
