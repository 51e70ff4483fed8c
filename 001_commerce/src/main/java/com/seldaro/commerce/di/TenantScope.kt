package com.seldaro.commerce.di

import com.seldaro.core.multitenant.TenantSwitchBroadcast
import com.seldaro.core.network.rest.SeldaroClientConfig

/**
 * Subscribes to [TenantSwitchBroadcast] and invokes [clear] on the receiver
 * whenever the tenant (`appId`) changes from the last one seen. Returns the
 * receiver.
 */
fun <T> T.clearOnTenantSwitch(clear: T.() -> Unit): T {
    // Taken at subscription time, so a broadcast repeating the current appId does not clear.
    var lastAppId = SeldaroClientConfig.appId
    TenantSwitchBroadcast.subscribe { newAppId ->
        if (newAppId != lastAppId) { lastAppId = newAppId; clear(this) }
    }
    return this
}
