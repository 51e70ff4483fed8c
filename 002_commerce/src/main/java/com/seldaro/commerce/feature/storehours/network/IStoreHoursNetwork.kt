/*
 * Declares the store-hours calls, each answering with one StoreHours through a callback.
 */
package com.seldaro.commerce.feature.storehours.network

import com.seldaro.core.feature.storehours.model.StoreHours
import com.seldaro.core.feature.storehours.network.CreateStoreHoursRequest
import com.seldaro.core.feature.storehours.network.RetrieveStoreHoursRequest
import com.seldaro.core.feature.storehours.network.UpdateStoreHoursRequest

/** Every call reports through onResult, null on any failure. */
interface IStoreHoursNetwork {
    fun create(request: CreateStoreHoursRequest, onResult: (StoreHours?) -> Unit)
    fun update(request: UpdateStoreHoursRequest, onResult: (StoreHours?) -> Unit)
    /**
     * delete takes the id and its businessId directly, not a request object.
     */
    fun delete(id: String, businessId: String, onResult: (StoreHours?) -> Unit)
    /**
     * retrieve yields a single StoreHours, not a list as the holiday retrieve does.
     */
    fun retrieve(request: RetrieveStoreHoursRequest, onResult: (StoreHours?) -> Unit)
}
