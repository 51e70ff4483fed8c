package com.seldaro.commerce.feature.transaction.repository

import com.seldaro.core.feature.sync.model.SyncEvent
import com.seldaro.core.network.AppJson
import com.seldaro.storage.feature.sync.Sync

/** Encodes the payment request queued while offline; the replay decodes it the same way. */
internal val offlinePaymentJson = AppJson.json

/** The sync event types the transaction repository queues. */
enum class SyncEventType { PAYMENT_PROCESSED }

/** One queued entry: its [type] picks the replay handler, [payload] is the serialized request. */
data class SyncEntity(val id: String, val type: SyncEventType, val payload: String, val timestamp: Long)

/** Puts entries on the offline queue of [Sync.manager], as events of their type's name. */
class SyncHandler private constructor() {
    companion object {
        private val instance = SyncHandler()
        fun shared(): SyncHandler = instance
    }

    fun enqueue(entity: SyncEntity) =
        Sync.repository.insertEvent(entity.id, entity.type.name, entity.payload, entity.timestamp)
}
