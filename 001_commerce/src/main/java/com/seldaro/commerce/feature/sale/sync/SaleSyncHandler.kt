/*
 * Replays a locally queued sale-creation event against the server and turns the outcome into a
 * SyncResult. The event's JSON payload is decoded into a CreateSaleRequest and sent through the
 * shared SaleNetwork. Only a response with a success status and a non-empty sale id leads to a
 * local insert and Success; every other outcome becomes a Reject or the result of
 * syncResultForError.
 */
package com.seldaro.commerce.feature.sale.sync

import com.seldaro.commerce.feature.sale.network.SaleNetwork
import com.seldaro.core.feature.sale.model.Sale
import com.seldaro.core.feature.sale.network.CreateSaleRequest
import com.seldaro.core.feature.sync.model.SyncEvent
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.feature.sync.handler.SyncHandler
import com.seldaro.storage.feature.sync.handler.SyncResult
import com.seldaro.storage.feature.sync.handler.isSuccessStatus
import com.seldaro.storage.feature.sync.handler.syncResultForError
import com.seldaro.storage.table.sale.SaleDatabaseTable

import kotlinx.serialization.json.Json

/**
 * Handles replay of locally queued SALE_CREATED events.
 *
 * On success: inserts the server-confirmed [Sale] into the local DB table.
 *
 * On failure: classifies errors via syncResultForError, or rejects if the
 * server response carries no sale id.
 */
class SaleSyncHandler(
) : SyncHandler {

    private val network: SaleNetwork = SaleNetwork.shared()

    /**
     * Unknown keys in a stored payload are ignored, so extra fields do not fail decoding, while
     * malformed JSON or missing required fields still throw.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun handle(event: SyncEvent): SyncResult {
        // Any other event type is returned as a Reject before the payload is read.
        if (event.eventType != "SALE_CREATED")
            return SyncResult.Reject("Unsupported event type ${event.eventType}")

        val request: CreateSaleRequest = try {
            json.decodeFromString(CreateSaleRequest.serializer(), event.payload)
        } catch (e: Exception) {
            SeldaroLogger.e("SaleSyncHandler", "Malformed SALE_CREATED payload: ${e.message}", e)
            return SyncResult.Reject("Malformed payload: ${e.message}")
        }

        // A failed call is not inspected here and its throwable goes to syncResultForError. A
        // success status with a null payload or an id of "" still ends in Reject.
        return network.createAsync(request).fold(
            onSuccess = { response ->
                val serverId = response.payload?.id
                if (isSuccessStatus(response.status) && !serverId.isNullOrEmpty()) {
                    // Insert server-confirmed payload into local SALE table
                    SaleDatabaseTable().insert(response.payload!!)

                    SeldaroLogger.d("SaleSyncHandler",
                        "Sale synced successfully: serverId=$serverId")
                    SyncResult.Success
                } else {
                    SeldaroLogger.w("SaleSyncHandler",
                        "Sale sync rejected: status=${response.status}, message=${response.message}")
                    SyncResult.Reject("Sale replay rejected: status=${response.status}, message=${response.message}")
                }
            },
            onFailure = { error -> error.syncResultForError() }
        )
    }
}
