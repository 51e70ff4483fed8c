/*
 * Declares the callback-based network contract for notifications: retrieving them in two variants,
 * sending one or many, and accepting a connection request. Every operation reports a nullable
 * response through onResult, and the caller supplies the request object.
 */
package com.seldaro.commerce.feature.notification.network

import com.seldaro.core.feature.notification.network.AcceptConnectionRequest
import com.seldaro.core.feature.notification.network.AcceptConnectionResponse
import com.seldaro.core.feature.notification.network.NotificationRetrieveRequest
import com.seldaro.core.feature.notification.network.NotificationRetrieveResponse
import com.seldaro.core.feature.notification.network.SendBulkNotificationRequest
import com.seldaro.core.feature.notification.network.SendNotificationRequest
import com.seldaro.core.feature.notification.network.SendNotificationResponse

interface INotificationNetwork {
    fun retrieve(
        request: NotificationRetrieveRequest,
        onResult: (NotificationRetrieveResponse?) -> Unit,
    )

    /**
     * Uses the same request and response types as retrieve, so a caller picks the business variant
     * by calling this method, not by request contents.
     */
    fun retrieveForBusiness(request: NotificationRetrieveRequest, onResult: (NotificationRetrieveResponse?) -> Unit)

    fun send(request: SendNotificationRequest, onResult: (SendNotificationResponse?) -> Unit)

    /**
     * The bulk send answers with the same response type as a single send.
     */
    fun sendToAll(
        request: SendBulkNotificationRequest,
        onResult: (SendNotificationResponse?) -> Unit,
    )

    fun acceptConnectionRequest(
        request: AcceptConnectionRequest,
        onResult: (AcceptConnectionResponse?) -> Unit,
    )
}
