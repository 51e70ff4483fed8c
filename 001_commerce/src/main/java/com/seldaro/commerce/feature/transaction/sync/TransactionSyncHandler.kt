/*
 * Replays queued sync events against the payment service. handle sends PAYMENT_PROCESSED events to
 * handlePayment and rejects every other type. handlePayment decodes the JSON payload into a
 * payment request and submits it through the shared transaction network. On a success status it
 * inserts the returned transaction locally. Undecodable payloads and non-success replies become
 * Reject results, and failures are mapped by syncResultForError.
 */
package com.seldaro.commerce.feature.transaction.sync

import com.seldaro.core.feature.sync.model.SyncEvent
import com.seldaro.core.feature.transaction.network.ProcessPaymentRequest
import com.seldaro.core.feature.transaction.network.TransactionNetwork
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.feature.sync.handler.SyncHandler
import com.seldaro.storage.feature.sync.handler.SyncResult
import com.seldaro.storage.feature.sync.handler.isSuccessStatus
import com.seldaro.storage.feature.sync.handler.syncResultForError
import com.seldaro.storage.table.transaction.TransactionDatabaseTable
import kotlinx.serialization.json.Json

class TransactionSyncHandler : SyncHandler {

    private val network = TransactionNetwork.shared()
    /**
     * Unknown keys are ignored so extra payload fields do not make decoding fail.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    override suspend fun handle(event: SyncEvent): SyncResult {
        return when (event.eventType) {
            "PAYMENT_PROCESSED" -> handlePayment(event)
            else -> SyncResult.Reject("Unsupported event type ${event.eventType}")
        }
    }

    private suspend fun handlePayment(event: SyncEvent): SyncResult {
        // A payload that fails to decode is logged and turned into a Reject carrying the parser's
        // message.
        val request = try {
            json.decodeFromString<ProcessPaymentRequest>(event.payload)
        } catch (e: Exception) {
            SeldaroLogger.e("TransactionSyncHandler", "Malformed PAYMENT_PROCESSED payload: ${e.message}", e)
            return SyncResult.Reject("Malformed payload: ${e.message}")
        }

        // Only the failure branch of the Result defers to syncResultForError; the success branch
        // still checks the reply status.
        return network.processPaymentAsync(request).fold(
            onSuccess = { response ->
                if (response.status.isSuccessStatus()) {
                    // INSERT-only: the returned transaction is stored as a new row.
                    TransactionDatabaseTable().insert(response.payload)
                    SyncResult.Success
                } else {
                    // Server replied with a non-success status but no failure.
                    SyncResult.Reject("Payment replay rejected: status=${response.status}, message=${response.message}")
                }
            },
            onFailure = { error -> error.syncResultForError() }
        )
    }
}
