package com.seldaro.commerce

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/** Waits (up to 5 s) until [done] holds, for view models that publish from their own coroutines. */
suspend fun waitUntil(done: () -> Boolean) {
    withTimeoutOrNull(5_000) { while (!done()) delay(20) }
}
