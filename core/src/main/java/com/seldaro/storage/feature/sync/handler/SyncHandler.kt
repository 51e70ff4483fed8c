package com.seldaro.storage.feature.sync.handler

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.sync.model.SyncEvent

/** Replays queued events of the types it is registered for. */
interface SyncHandler {
    suspend fun handle(event: SyncEvent): SyncResult
}

sealed class SyncResult {
    /** Replayed; the event leaves the queue. */
    data object Success : SyncResult()

    /** Could not get through; the event stays queued for the next replay. */
    data class Retry(val reason: String) : SyncResult()

    /** Refused for good; the event leaves the queue. */
    data class Reject(val reason: String) : SyncResult()
}

/** The envelope status of a reply that worked. */
fun String.isSuccessStatus(): Boolean = equals("SUCCESS", ignoreCase = true)

/** A failure that did not get through (network, timeout) is retried; any other is rejected. */
fun Throwable.syncResultForError(): SyncResult = when (this) {
    is ApiError.Network, is ApiError.Timeout -> SyncResult.Retry(message ?: "not reached")
    else -> SyncResult.Reject(message ?: "failed")
}
