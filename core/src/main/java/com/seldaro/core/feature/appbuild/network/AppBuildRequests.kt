/*
 * Request and response bodies for a store's app build configs, their builds (releases) and the
 * store's push settings. Every request names a businessId; the list responses default to an empty
 * payload and the single ones to null.
 */
package com.seldaro.core.feature.appbuild.network

import com.seldaro.core.feature.appbuild.model.AppBuildConfig
import com.seldaro.core.feature.appbuild.model.AppRelease
import com.seldaro.core.feature.appbuild.model.StoreFcmConfig
import kotlinx.serialization.Serializable

/**
 * Create carries no id, only the owning business and store plus the app's settings.
 */
@Serializable
data class CreateAppBuildConfigRequest(
    val businessId: String = "",
    val storeId: String = "",
    val appName: String = "",
    val packageName: String = "",
    val platform: String = "",
)

/** The fields left null are not sent, so the config keeps them. */
@Serializable
data class UpdateAppBuildConfigRequest(
    val id: String = "",
    val businessId: String = "",
    val appName: String? = null,
    val packageName: String? = null,
    val platform: String? = null,
)

@Serializable
data class DeleteAppBuildConfigRequest(val id: String = "", val businessId: String = "")

@Serializable
data class RetrieveAppBuildConfigRequest(val businessId: String = "", val storeId: String = "")

/**
 * A build is started from a config, named by buildConfigId, not from a store.
 */
@Serializable
data class TriggerBuildRequest(val businessId: String = "", val buildConfigId: String = "")

/**
 * Releases of one config; limit is 20 when left unset.
 */
@Serializable
data class GetReleasesRequest(val buildConfigId: String = "", val businessId: String = "", val limit: Int = 20)

/**
 * A build is cancelled by its releaseId.
 */
@Serializable
data class CancelBuildRequest(val releaseId: String = "", val businessId: String = "")

@Serializable
data class AppBuildConfigResponse(val status: String = "", val message: String = "", val payload: AppBuildConfig? = null)

@Serializable
data class AppBuildConfigListResponse(val status: String = "", val message: String = "", val payload: List<AppBuildConfig> = emptyList())

@Serializable
data class AppReleaseResponse(val status: String = "", val message: String = "", val payload: AppRelease? = null)

@Serializable
data class AppReleaseListResponse(val status: String = "", val message: String = "", val payload: List<AppRelease> = emptyList())

/**
 * Save has no id: the push settings are named by businessId and storeId, the same pair that
 * retrieve and delete use.
 */
@Serializable
data class SaveStoreFcmConfigRequest(
    val businessId: String = "",
    val storeId: String = "",
    val projectId: String = "",
    val senderId: String = "",
)

@Serializable
data class RetrieveStoreFcmConfigRequest(val businessId: String = "", val storeId: String = "")

@Serializable
data class DeleteStoreFcmConfigRequest(val businessId: String = "", val storeId: String = "")

@Serializable
data class StoreFcmConfigResponse(val status: String = "", val message: String = "", val payload: StoreFcmConfig? = null)
