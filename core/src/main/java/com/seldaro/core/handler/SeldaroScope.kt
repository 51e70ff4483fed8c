/*
 * Builds coroutine scopes that run on the default dispatcher, and logs any uncaught exception
 * under the tag given, without rethrowing it.
 */
package com.seldaro.core.handler

import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Coroutine scopes for handlers and networks; uncaught failures are logged, not rethrown. */
object SeldaroScope {
    fun loggingExceptionHandler(tag: String): CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, t -> SeldaroLogger.e(tag, "uncaught: ${t.message}", t) }

    /**
     * SupervisorJob keeps one failed child from cancelling its siblings or the scope itself.
     */
    fun create(tag: String = "SeldaroScope"): CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + loggingExceptionHandler(tag))
}
