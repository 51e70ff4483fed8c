/*
 * Callback contract for create, update, delete and list operations on SpecialHours, where results
 * arrive through onResult rather than return values.
 */
package com.seldaro.commerce.feature.storehours.network

import com.seldaro.core.feature.storehours.model.SpecialHours
import com.seldaro.core.feature.storehours.network.CreateSpecialHoursRequest
import com.seldaro.core.feature.storehours.network.UpdateSpecialHoursRequest

interface ISpecialHoursNetwork {
    /**
     * The result type allows null, so callers must handle a missing SpecialHours.
     */
    fun create(request: CreateSpecialHoursRequest, onResult: (result: SpecialHours?) -> Unit)
    fun update(request: UpdateSpecialHoursRequest, onResult: (result: SpecialHours?) -> Unit)
    fun delete(id: String, businessId: String, onResult: (result: SpecialHours?) -> Unit)
    /**
     * Unlike the others, this callback gets a non-null List, scoped by both businessId and
     * storeId.
     */
    fun retrieve(businessId: String, storeId: String, onResult: (result: List<SpecialHours>) -> Unit)
}
