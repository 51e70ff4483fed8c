package com.seldaro.core.feature.appbuild.model

import kotlinx.serialization.Serializable

/** How a store's app is built. */
@Serializable
data class AppBuildConfig(
    val id: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val appName: String = "",
    val packageName: String = "",
    val platform: String = "",
)

/** One build of a config; status is QUEUED, BUILDING, SUCCEEDED, FAILED or CANCELLED. */
@Serializable
data class AppRelease(
    val id: String = "",
    val businessId: String = "",
    val buildConfigId: String = "",
    val status: String = "",
    val createdAt: Long = 0,
)

/** A store's push (FCM) settings. */
@Serializable
data class StoreFcmConfig(
    val id: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val projectId: String = "",
    val senderId: String = "",
)
