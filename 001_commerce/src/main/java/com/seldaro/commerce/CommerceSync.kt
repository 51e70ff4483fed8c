package com.seldaro.commerce

import com.seldaro.commerce.feature.order.sync.OrderSyncHandler
import com.seldaro.commerce.feature.sale.sync.SaleSyncHandler
import com.seldaro.commerce.feature.transaction.sync.TransactionSyncHandler
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.feature.sync.Sync
import com.seldaro.storage.feature.sync.handler.SyncHandler

/**
 * Registers the library's offline-replay [SyncHandler]s with the sync manager
 * obtained from [Sync]. Call [init] once after the sync manager is ready.
 */
object CommerceSync {

    /** Event-type tokens for which a replay handler was successfully registered. */
    private val registered = mutableSetOf<String>()
    /**
     * Returns a copy, so callers cannot mutate the set, and later registrations do not appear in a
     * copy already taken.
     */
    val registeredEventTypes: Set<String> get() = registered.toSet()

    /**
     * Registers all offline-replay handlers, skipping (with an error log) any whose
     * registration throws rather than letting one bad registration block the rest
     * of the list.
     */
    fun init() {
        // Read outside the per-entry guard, so a throw here propagates and registers nothing.
        val manager = Sync.manager
        // Being a set, a repeat call to init adds no duplicate tokens.
        registered.addAll(
            registerEach(
                listOf(
                    "ORDER_CREATED" to { OrderSyncHandler() },
                    "SALE_CREATED" to { SaleSyncHandler() },
                    "PAYMENT_PROCESSED" to { TransactionSyncHandler() },
                ),
            ) { eventType, handler -> manager.registerHandler(eventType, handler) },
        )
    }

    /**
     * Each entry is guarded independently, so a throw on one neither aborts the walk nor
     * prevents the next handler from registering. Returns the eventTypes that registered.
     */
    internal fun registerEach(
        factories: List<Pair<String, () -> com.seldaro.storage.feature.sync.handler.SyncHandler>>,
        register: (String, com.seldaro.storage.feature.sync.handler.SyncHandler) -> Unit,
    ): Set<String> = buildSet {
        // Handlers are built lazily inside the try, so a constructor that throws is skipped like a
        // failed registration.
        for ((name, handler) in factories) {
            try {
                register(name, handler())
                // Reached only if register returned normally.
                add(name)
            } catch (e: Exception) {
                // Only Exception is caught; an Error still ends the walk.
                SeldaroLogger.e(
                    "CommerceSync",
                    "No offline-replay handler registered for $name — queued events of " +
                        "that type will never replay. Remaining handlers are unaffected.",
                    e,
                )
            }
        }
    }
}
