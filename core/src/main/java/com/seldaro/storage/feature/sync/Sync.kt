package com.seldaro.storage.feature.sync

import com.seldaro.core.feature.sync.model.SyncEvent
import com.seldaro.storage.feature.sync.handler.SyncHandler
import com.seldaro.storage.feature.sync.handler.SyncResult
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Holds the sync manager. */
object Sync {
    val manager = SyncManager()
}

/** The offline queue: events wait here until [replay] hands each to the handler of its type. */
class SyncManager {
    private val handlers = ConcurrentHashMap<String, SyncHandler>()
    private val queue = CopyOnWriteArrayList<SyncEvent>()

    fun registerHandler(eventType: String, handler: SyncHandler) { handlers[eventType] = handler }

    fun enqueue(event: SyncEvent) { queue.add(event) }

    fun pending(): List<SyncEvent> = queue.toList()

    /** Replays every queued event that has a handler; Success and Reject take it off the queue. */
    suspend fun replay(): Map<String, SyncResult> = queue.toList().mapNotNull { event ->
        val handler = handlers[event.eventType] ?: return@mapNotNull null
        val result = handler.handle(event)
        if (result !is SyncResult.Retry) queue.remove(event)
        event.id to result
    }.toMap()
}
