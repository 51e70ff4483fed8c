package com.seldaro.storage.feature.sync

import com.seldaro.core.feature.sync.model.SyncEvent
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.feature.sync.handler.SyncHandler
import com.seldaro.storage.feature.sync.handler.SyncResult
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException

/** The offline queue and the manager that replays it. */
object Sync {
    val repository: SyncRepository by lazy { SyncRepository() }
    val manager: SyncManager by lazy { SyncManager(repository) }
}

/** The queued events, oldest first (stand-in for the maker's local table: kept in memory). */
class SyncRepository {
    private val events = LinkedHashMap<String, SyncEvent>()

    @Synchronized
    fun insertEvent(entityId: String, eventType: String, payload: String, timestampMs: Long): SyncEvent =
        SyncEvent(UUID.randomUUID().toString(), entityId, eventType, payload, timestampMs).also { events[it.id] = it }

    @Synchronized
    fun pendingEvents(): List<SyncEvent> = events.values.sortedBy { it.timestampMs }

    @Synchronized
    fun update(event: SyncEvent) { if (events.containsKey(event.id)) events[event.id] = event }

    @Synchronized
    fun remove(id: String) { events.remove(id) }
}

/** Keeps the registered [SyncHandler]s and replays queued events of their type through them. */
class SyncManager(private val repository: SyncRepository) {
    private val handlers = ConcurrentHashMap<String, SyncHandler>()

    fun registerHandler(eventType: String, handler: SyncHandler) { handlers[eventType] = handler }

    fun handlerFor(eventType: String): SyncHandler? = handlers[eventType]

    /**
     * Replays every queued event that has a handler: a success or a rejection takes it off the
     * queue, a retry (or a handler that throws) keeps it with one more attempt. Events without a
     * handler stay queued. Answers each replayed event with its result.
     */
    suspend fun replayPending(): List<Pair<SyncEvent, SyncResult>> =
        repository.pendingEvents().mapNotNull { event ->
            val handler = handlers[event.eventType] ?: return@mapNotNull null
            val result = try {
                handler.handle(event)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e("SyncManager", "replay of ${event.eventType} ${event.id} failed", e)
                SyncResult.Retry(e.message ?: e.toString())
            }
            if (result is SyncResult.Retry) repository.update(event.copy(attempts = event.attempts + 1))
            else repository.remove(event.id)
            event to result
        }
}
