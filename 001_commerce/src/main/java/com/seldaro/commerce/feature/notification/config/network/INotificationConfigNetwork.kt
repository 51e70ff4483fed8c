/*
 * Declares a callback-based contract for creating, updating, listing and deleting notification
 * configurations. Each call reports through onResult, whose parameter is nullable. Create, update
 * and delete share one single-config response type.
 */
package com.seldaro.commerce.feature.notification.config.network

import com.seldaro.core.feature.notification.config.network.CreateNotificationConfigRequest
import com.seldaro.core.feature.notification.config.network.DeleteNotificationConfigRequest
import com.seldaro.core.feature.notification.config.network.NotificationConfigListResponse
import com.seldaro.core.feature.notification.config.network.NotificationConfigResponse
import com.seldaro.core.feature.notification.config.network.UpdateNotificationConfigRequest

interface INotificationConfigNetwork {
    fun create(
        request: CreateNotificationConfigRequest,
        onResult: (NotificationConfigResponse?) -> Unit,
    )

    fun update(
        request: UpdateNotificationConfigRequest,
        onResult: (NotificationConfigResponse?) -> Unit,
    )

    /**
     * Unlike the other calls, this takes plain arguments instead of a request object. A caller may
     * leave out provider and get its empty-string default. The result is a list response.
     */
    fun retrieve(
        businessId: String,
        provider: String = "",
        onResult: (NotificationConfigListResponse?) -> Unit,
    )

    fun delete(
        request: DeleteNotificationConfigRequest,
        onResult: (NotificationConfigResponse?) -> Unit,
    )
}
