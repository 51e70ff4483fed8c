/*
 * Declares the remote operations on notification templates: create, update, retrieve, delete,
 * render and preview. Each is a suspend function that hands its outcome to a callback with a
 * nullable argument, so every caller needs a branch for null. Retrieve alone delivers a list
 * response, and render and preview share one render response type.
 */
package com.seldaro.commerce.feature.notification.template.network

import com.seldaro.core.feature.notification.template.network.CreateNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.DeleteNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.NotificationTemplateListResponse
import com.seldaro.core.feature.notification.template.network.NotificationTemplateRenderResponse
import com.seldaro.core.feature.notification.template.network.NotificationTemplateResponse
import com.seldaro.core.feature.notification.template.network.PreviewNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.RenderNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.RetrieveNotificationTemplateRequest
import com.seldaro.core.feature.notification.template.network.UpdateNotificationTemplateRequest

interface INotificationTemplateNetwork {
    /**
     * The callback parameter is nullable, so an implementation can pass null instead of a
     * response.
     */
    suspend fun create(request: CreateNotificationTemplateRequest, onResult: (NotificationTemplateResponse?) -> Unit)
    suspend fun update(request: UpdateNotificationTemplateRequest, onResult: (NotificationTemplateResponse?) -> Unit)
    suspend fun retrieve(request: RetrieveNotificationTemplateRequest, onResult: (NotificationTemplateListResponse?) -> Unit)
    suspend fun delete(request: DeleteNotificationTemplateRequest, onResult: (NotificationTemplateResponse?) -> Unit)
    suspend fun render(request: RenderNotificationTemplateRequest, onResult: (NotificationTemplateRenderResponse?) -> Unit)
    /**
     * Uses the same render response type as render, so callers can handle a preview and a real
     * render with one code path.
     */
    suspend fun preview(request: PreviewNotificationTemplateRequest, onResult: (NotificationTemplateRenderResponse?) -> Unit)
}
