package com.seldaro.commerce

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/** Runs a call that reports through a callback and waits (up to 10 s) for what it reported. */
suspend fun <T> awaitCallback(block: suspend ((T) -> Unit) -> Unit): T {
    val done = CompletableDeferred<T>()
    block { done.complete(it) }
    return withTimeout(10_000) { done.await() }
}

/** Waits (up to 5 s) for what a view model does in its own scope; answers whether [check] came to hold. */
suspend fun eventually(check: suspend () -> Boolean): Boolean =
    withTimeoutOrNull(5_000) { while (!check()) delay(20); true } ?: false

/** Waits (up to 10 s) until the flow holds a value that [predicate] accepts, and hands it back. */
suspend fun <T> StateFlow<T>.awaitValue(predicate: (T) -> Boolean): T =
    withTimeout(10_000) { first(predicate) }
