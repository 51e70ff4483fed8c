/*
 * Declares the calls for a business's app build configs and their releases: create, update, delete
 * and list configs, trigger a build, list releases and cancel one.
 */
package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.feature.appbuild.network.AppBuildConfigListResponse
import com.seldaro.core.feature.appbuild.network.AppBuildConfigResponse
import com.seldaro.core.feature.appbuild.network.AppReleaseListResponse
import com.seldaro.core.feature.appbuild.network.AppReleaseResponse
import com.seldaro.core.feature.appbuild.network.CreateAppBuildConfigRequest
import com.seldaro.core.feature.appbuild.network.TriggerBuildRequest
import com.seldaro.core.feature.appbuild.network.UpdateAppBuildConfigRequest

/**
 * App build configs and releases. The callback calls hand null on any failure; the *Async calls
 * return the ApiError in a failed Result.
 */
interface IAppBuildNetwork {

    /**
     * The callback forms here are plain functions, not suspend ones, so they can be called outside
     * a coroutine.
     */
    fun createConfig(request: CreateAppBuildConfigRequest, onResult: (AppBuildConfigResponse?) -> Unit)

    fun updateConfig(request: UpdateAppBuildConfigRequest, onResult: (AppBuildConfigResponse?) -> Unit)

    fun deleteConfig(id: String, businessId: String, onResult: (AppBuildConfigResponse?) -> Unit)

    fun retrieveConfigs(businessId: String, storeId: String, onResult: (AppBuildConfigListResponse?) -> Unit)

    /**
     * Triggering a build answers with a release list response rather than a single release.
     */
    fun triggerBuild(request: TriggerBuildRequest, onResult: (AppReleaseListResponse?) -> Unit)

    fun getReleases(buildConfigId: String, businessId: String, limit: Int, onResult: (AppReleaseListResponse?) -> Unit)

    fun cancelBuild(releaseId: String, businessId: String, onResult: (AppReleaseResponse?) -> Unit)

    /**
     * deleteConfig and triggerBuild have no Async form; the other five operations do.
     */
    suspend fun createConfigAsync(request: CreateAppBuildConfigRequest): Result<AppBuildConfigResponse>

    suspend fun updateConfigAsync(request: UpdateAppBuildConfigRequest): Result<AppBuildConfigResponse>

    /**
     * Listing configs is scoped by both a business id and a store id.
     */
    suspend fun retrieveConfigsAsync(businessId: String, storeId: String): Result<AppBuildConfigListResponse>

    suspend fun getReleasesAsync(buildConfigId: String, businessId: String, limit: Int): Result<AppReleaseListResponse>

    suspend fun cancelBuildAsync(releaseId: String, businessId: String): Result<AppReleaseResponse>
}
