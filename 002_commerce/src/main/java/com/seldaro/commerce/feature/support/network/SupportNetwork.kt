package com.seldaro.commerce.feature.support.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.support.network.AddTicketCommentRequest
import com.seldaro.core.feature.support.network.AssignSupportTicketRequest
import com.seldaro.core.feature.support.network.CloseSupportTicketRequest
import com.seldaro.core.feature.support.network.CreateSupportTicketRequest
import com.seldaro.core.feature.support.network.ReopenSupportTicketRequest
import com.seldaro.core.feature.support.network.ResolveSupportTicketRequest
import com.seldaro.core.feature.support.network.RetrieveSupportTicketsRequest
import com.seldaro.core.feature.support.network.RetrieveTicketCommentsRequest
import com.seldaro.core.feature.support.network.SupportTicketListResponse
import com.seldaro.core.feature.support.network.SupportTicketResponse
import com.seldaro.core.feature.support.network.TicketCommentListResponse
import com.seldaro.core.feature.support.network.TicketCommentResponse
import com.seldaro.core.feature.support.network.UpdateSupportTicketRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Sends support ticket and ticket comment requests; each entry point launches
 * its request on a background scope and reports the response through onResult.
 */
public class SupportNetwork : ISupportNetwork {
    public val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed request from cancelling the scope, so later requests can
     * still launch. Uncaught exceptions go to the logging handler under TAG.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    override fun createTicket(
        request: CreateSupportTicketRequest,
        onResult: (SupportTicketResponse) -> Unit,
    ) {
        // Returns at once without waiting for the request. If the block throws, the handler logs
        // it and this launch never calls onResult. The other entry points follow the same pattern.
        scope.launch {
            createTicketBlock(
                request = request,
                onResult = onResult,
            )
        }
    }

    override fun retrieveTickets(
        request: RetrieveSupportTicketsRequest,
        onResult: (SupportTicketListResponse) -> Unit,
    ) {
        scope.launch {
            retrieveTicketsBlock(
                request = request,
                onResult = onResult,
            )
        }
    }

    override fun updateTicket(
        request: UpdateSupportTicketRequest,
        onResult: (SupportTicketResponse) -> Unit,
    ) {
        scope.launch {
            updateTicketBlock(
                request = request,
                onResult = onResult,
            )
        }
    }

    override fun assignTicket(
        request: AssignSupportTicketRequest,
        onResult: (SupportTicketResponse) -> Unit,
    ) {
        scope.launch {
            assignTicketBlock(
                request = request,
                onResult = onResult,
            )
        }
    }

    override fun resolveTicket(
        request: ResolveSupportTicketRequest,
        onResult: (SupportTicketResponse) -> Unit,
    ) {
        scope.launch {
            resolveTicketBlock(
                request = request,
                onResult = onResult,
            )
        }
    }

    override fun closeTicket(
        request: CloseSupportTicketRequest,
        onResult: (SupportTicketResponse) -> Unit,
    ) {
        scope.launch {
            closeTicketBlock(
                request = request,
                onResult = onResult,
            )
        }
    }

    override fun reopenTicket(
        request: ReopenSupportTicketRequest,
        onResult: (SupportTicketResponse) -> Unit,
    ) {
        scope.launch {
            reopenTicketBlock(
                request = request,
                onResult = onResult,
            )
        }
    }

    override fun addComment(
        request: AddTicketCommentRequest,
        onResult: (TicketCommentResponse) -> Unit,
    ) {
        scope.launch {
            addCommentBlock(
                request = request,
                onResult = onResult,
            )
        }
    }

    override fun retrieveComments(
        request: RetrieveTicketCommentsRequest,
        onResult: (TicketCommentListResponse) -> Unit,
    ) {
        scope.launch {
            retrieveCommentsBlock(
                request = request,
                onResult = onResult,
            )
        }
    }

    /**
     * Every support URL is built under "/api/support/" with the path prefixed by ticketsPath. For
     * example, "abc/comments" becomes "tickets/abc/comments".
     */
    private fun url(path: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/support/", ticketsPath(path))

    public companion object {
        private const val TAG = "SupportNetwork"

        // Resolves the instance from Koin, so a SupportNetwork definition must be registered
        // first. Koin throws if no definition exists.
        public fun shared(): SupportNetwork = KoinPlatform.getKoin().get()

        // Only prefixes the path, adding no slash or encoding. The caller must pass a relative
        // path without a leading "/", or the result will contain "tickets//".
        internal fun ticketsPath(path: String): String = "tickets/$path"
    }
}
