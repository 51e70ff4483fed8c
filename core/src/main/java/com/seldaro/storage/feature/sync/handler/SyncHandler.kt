package com.seldaro.storage.feature.sync.handler

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.sync.model.SyncEvent

/** Replays one queued event of the types it is registered for. */
interface SyncHandler {
    suspend fun handle(event: SyncEvent): SyncResult
}

/** The outcome of a replay: done, refused for good (dropped), or to be tried again later. */
sealed class SyncResult {
    data object Success : SyncResult()
    data class Reject(val reason: String) : SyncResult()
    data class Retry(val reason: String) : SyncResult()
}

/** True for the envelope status the backend answers when a call worked. */
val String?.isSuccessStatus: Boolean get() = equals("SUCCESS", ignoreCase = true)

@JvmName("isSuccessStatusCall")
fun String?.isSuccessStatus(): Boolean = isSuccessStatus

@JvmName("isSuccessStatusOf")
fun isSuccessStatus(status: String?): Boolean = status.isSuccessStatus

/**
 * A failed call, classified: no answer (network, timeout) or a server fault (5xx, 429) can pass
 * on a later try; any other refusal will not.
 */
fun syncResultForError(error: Throwable): SyncResult = when (error) {
    is ApiError.Network, is ApiError.Timeout -> SyncResult.Retry(error.message ?: "network error")
    is ApiError.Server ->
        if (error.status >= 500 || error.status == 429) SyncResult.Retry("${error.code}: ${error.message}")
        else SyncResult.Reject("${error.code}: ${error.message}")
    else -> SyncResult.Reject(error.message ?: error.toString())
}

@JvmName("syncResultForErrorOfReceiver")
fun Throwable.syncResultForError(): SyncResult = syncResultForError(this)
