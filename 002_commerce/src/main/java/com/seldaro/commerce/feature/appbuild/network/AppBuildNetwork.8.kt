package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.feature.appbuild.network.AppReleaseListResponse
import com.seldaro.core.feature.appbuild.network.TriggerBuildRequest
import com.seldaro.core.log.SeldaroLogger
import java.util.concurrent.CancellationException

class AppBuildNetwork : IAppBuildNetwork {

    // Runs the trigger-or-join work and wraps the outcome in a Result; cancellation is rethrown.
    suspend fun triggerBuildAsync(request: TriggerBuildRequest): Result<AppReleaseListResponse> {
        return try {
            // A null result throws IllegalStateException, which ends up as a logged failure.
            val response = triggerOrJoin(request)
                ?: error("triggerBuild: null response or payload")
            Result.success(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("AppBuildNetwork", "triggerBuild failed: ${e.message}", e)
            Result.failure(e)
        }
    }
}
