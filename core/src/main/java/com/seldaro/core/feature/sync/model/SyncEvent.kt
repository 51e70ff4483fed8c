package com.seldaro.core.feature.sync.model

import kotlinx.serialization.Serializable

/** A change made while offline, queued for replay: [payload] is the request as JSON. */
@Serializable
data class SyncEvent(
    val id: String = "",
    val entityId: String = "",
    val eventType: String = "",
    val payload: String = "",
    val timestampMs: Long = 0,
    val attempts: Int = 0,
)
