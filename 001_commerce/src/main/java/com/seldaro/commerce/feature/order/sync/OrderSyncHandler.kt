/*
 * Replays one queued order-creation event by checking its type, decoding the JSON payload into a
 * create request, sending it over the network and turning the outcome into a sync result. A wrong
 * event type or an unparseable payload is rejected before any network call. On a success status,
 * the response payload is stored in the local order table before success is returned.
 */
package com.seldaro.commerce.feature.order.sync

import com.seldaro.commerce.feature.order.network.OrderNetwork
import com.seldaro.core.feature.order.network.CreateOrderRequest
import com.seldaro.core.feature.sync.model.SyncEvent
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.feature.sync.handler.SyncHandler
import com.seldaro.storage.feature.sync.handler.SyncResult
import com.seldaro.storage.feature.sync.handler.isSuccessStatus
import com.seldaro.storage.feature.sync.handler.syncResultForError
import com.seldaro.storage.table.order.OrderDatabaseTable
import kotlinx.serialization.json.Json

/**
 * Replays queued order creation requests. The event payload is a serialized
 * [CreateOrderRequest][com.seldaro.core.feature.order.network.CreateOrderRequest].
 */
class OrderSyncHandler : SyncHandler {
    private val network: OrderNetwork = OrderNetwork.shared()
    /**
     * Unknown keys in the payload are ignored, so extra fields do not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun handle(event: SyncEvent): SyncResult {
        if (event.eventType != "ORDER_CREATED") {
            return SyncResult.Reject("Unsupported event type ${event.eventType}")
        }

        val request = try {
            json.decodeFromString(CreateOrderRequest.serializer(), event.payload)
        } catch (e: Exception) {
            SeldaroLogger.e("OrderSyncHandler", "Malformed ORDER_CREATED payload: ${e.message}", e)
            return SyncResult.Reject("Malformed payload: ${e.message}")
        }

        // Only a completed call reaches the status check; any failure goes to syncResultForError
        // below.
        val result = network.createAsync(request)
        val throwable = result.exceptionOrNull()
        if (throwable == null) {
            val response = result.getOrThrow()
            return if (response.status.isSuccessStatus) {
                OrderDatabaseTable().insert(response.payload)
                SyncResult.Success
            } else {
                // A non-success status becomes a Reject carrying that status and message, not an
                // error result.
                SyncResult.Reject(
                    "Order replay rejected: status=${response.status}, " +
                        "message=${response.message}"
                )
            }
        }
        return syncResultForError(throwable)
    }
}
