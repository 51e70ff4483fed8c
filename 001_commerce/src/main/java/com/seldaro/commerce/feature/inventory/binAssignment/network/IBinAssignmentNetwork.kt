/*
 * Sets out the network contract for bin assignments: create, update, delete, fetch one, and list
 * by location or by product. Each call is a suspend function that reports its outcome through an
 * onResult callback rather than a return value. Every callback takes a nullable response, so
 * callers must handle null as well as a real response. Both list calls share one response type.
 */
package com.seldaro.commerce.feature.inventory.binAssignment.network

import com.seldaro.core.feature.inventory.location.network.CreateBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.CreateBinAssignmentResponse
import com.seldaro.core.feature.inventory.location.network.DeleteBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.DeleteBinAssignmentResponse
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentResponse
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentsByLocationRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentsByProductRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentsResponse
import com.seldaro.core.feature.inventory.location.network.UpdateBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.UpdateBinAssignmentResponse

interface IBinAssignmentNetwork {
    /**
     * The created assignment arrives only through onResult, and the response passed to it may be
     * null.
     */
    suspend fun create(
        request: CreateBinAssignmentRequest,
        onResult: (CreateBinAssignmentResponse?) -> Unit
    )

    suspend fun update(
        request: UpdateBinAssignmentRequest,
        onResult: (UpdateBinAssignmentResponse?) -> Unit
    )

    suspend fun delete(
        request: DeleteBinAssignmentRequest,
        onResult: (DeleteBinAssignmentResponse?) -> Unit
    )

    suspend fun retrieve(
        request: RetrieveBinAssignmentRequest,
        onResult: (RetrieveBinAssignmentResponse?) -> Unit
    )

    /**
     * Returns the same response type as listByProduct, so one piece of result-handling code can
     * serve both queries.
     */
    suspend fun listByLocation(
        request: RetrieveBinAssignmentsByLocationRequest,
        onResult: (RetrieveBinAssignmentsResponse?) -> Unit
    )

    suspend fun listByProduct(
        request: RetrieveBinAssignmentsByProductRequest,
        onResult: (RetrieveBinAssignmentsResponse?) -> Unit
    )
}
