package com.seldaro.core.feature.sync.model

/** An event queued while offline, replayed later by the handler registered for its type. */
data class SyncEvent(
    val id: String,
    val eventType: String,
    val payload: String,
    val createdAt: Long = 0,
)
