package com.seldaro.core.network.rest

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Suspends until a callback-style call reports, and hands back what it reported. */
suspend fun <T> awaitNetwork(block: ((T) -> Unit) -> Unit): T =
    suspendCancellableCoroutine { cont ->
        block { value -> if (cont.isActive) cont.resume(value) }
    }
