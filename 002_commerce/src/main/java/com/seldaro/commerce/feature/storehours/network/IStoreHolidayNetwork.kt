package com.seldaro.commerce.feature.storehours.network

import com.seldaro.core.feature.storehours.model.StoreHoliday
import com.seldaro.core.feature.storehours.network.CreateStoreHolidayRequest
import com.seldaro.core.feature.storehours.network.UpdateStoreHolidayRequest

/** Every call reports through onResult: null, or an empty list for a retrieve, on any failure. */
interface IStoreHolidayNetwork {
    fun create(request: CreateStoreHolidayRequest, onResult: (StoreHoliday?) -> Unit)
    fun update(request: UpdateStoreHolidayRequest, onResult: (StoreHoliday?) -> Unit)
    fun delete(id: String, businessId: String, onResult: (StoreHoliday?) -> Unit)
    fun retrieve(businessId: String, storeId: String, onResult: (List<StoreHoliday>) -> Unit)
}
