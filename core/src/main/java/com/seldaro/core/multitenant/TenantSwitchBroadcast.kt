/*
 * A tenant switch writes the new appId into SeldaroClientConfig, then calls each subscribed
 * listener with it in subscription order.
 */
package com.seldaro.core.multitenant

import com.seldaro.core.network.rest.SeldaroClientConfig
import java.util.concurrent.CopyOnWriteArrayList

/** Tells subscribers that the tenant (`appId`) changed. */
object TenantSwitchBroadcast {
    private val listeners = CopyOnWriteArrayList<(String) -> Unit>()

    fun subscribe(listener: (String) -> Unit) { listeners.add(listener) }

    fun broadcast(appId: String) {
        // The id is written before any listener runs, so every listener already reads the new id
        // from the config.
        SeldaroClientConfig.appId = appId
        listeners.forEach { it(appId) }
    }
}
