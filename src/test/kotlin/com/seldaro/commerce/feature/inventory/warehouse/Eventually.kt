package com.seldaro.commerce.feature.inventory.warehouse

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/** Waits (up to five seconds) until [condition] holds, for state that handlers emit from their own scope. */
suspend fun eventually(condition: () -> Boolean) = withTimeout(5_000) { while (!condition()) delay(20) }
