/*
 * Sends wishlist create, retrieve, update, delete, add-item and remove-item requests as JSON POSTs
 * and hands the decoded WishlistResponse to the caller's callback. The six public methods only
 * choose an operation name. One private inline post builds the URL, adds a fresh idempotency key,
 * checks the reply and decodes it.
 */
package com.seldaro.commerce.feature.wishlist.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.wishlist.network.AddWishlistItemRequest
import com.seldaro.core.feature.wishlist.network.CreateWishlistRequest
import com.seldaro.core.feature.wishlist.network.DeleteWishlistRequest
import com.seldaro.core.feature.wishlist.network.RemoveWishlistItemRequest
import com.seldaro.core.feature.wishlist.network.RetrieveWishlistsRequest
import com.seldaro.core.feature.wishlist.network.UpdateWishlistRequest
import com.seldaro.core.feature.wishlist.network.WishlistResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

/**
 * REST client for the wishlist endpoints: every operation is a POST to /api/wishlist/ plus the
 * operation. onResult receives null for a blank body, a non-2xx status or any thrown failure;
 * cancellation is rethrown without calling onResult.
 */
class WishlistNetwork : BaseNetwork(), IWishlistNetwork {

    override suspend fun create(request: CreateWishlistRequest, onResult: (response: WishlistResponse?) -> Unit) =
        post("CREATE", request, onResult)

    override suspend fun retrieve(request: RetrieveWishlistsRequest, onResult: (response: WishlistResponse?) -> Unit) =
        post("RETRIEVE", request, onResult)

    override suspend fun update(request: UpdateWishlistRequest, onResult: (response: WishlistResponse?) -> Unit) =
        post("UPDATE", request, onResult)

    override suspend fun delete(request: DeleteWishlistRequest, onResult: (response: WishlistResponse?) -> Unit) =
        post("DELETE", request, onResult)

    override suspend fun addItem(request: AddWishlistItemRequest, onResult: (response: WishlistResponse?) -> Unit) =
        post("ADD_ITEM", request, onResult)

    override suspend fun removeItem(request: RemoveWishlistItemRequest, onResult: (response: WishlistResponse?) -> Unit) =
        post("REMOVE_ITEM", request, onResult)

    /**
     * Inline and reified so that setBody keeps the concrete request type for serialization.
     */
    private suspend inline fun <reified R : Any> post(operation: String, request: R, onResult: (WishlistResponse?) -> Unit) {
        val urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/wishlist/", operation)
        // Set just before the callback runs, so an exception thrown by the caller's onResult is
        // rethrown instead of triggering a second onResult(null).
        var delivered = false
        try {
            val response = seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)
                // A new key is generated on every call, so calling again does not reuse an earlier
                // key.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val responseString = response.bodyAsText()
            // A 2xx reply with a blank body and any non-2xx reply both end in onResult(null), and
            // the method returns at once.
            if (responseString.isBlank() || !response.status.isSuccess()) {
                SeldaroLogger.e("WishlistNetwork", "$operation: HTTP ${response.status.value} or blank body")
                onResult(null)
                return
            }
            SeldaroLogger.d("WishlistNetwork", "$operation: success")
            // Decodes to a nullable type with the decoder from BaseNetwork, so a literal JSON null
            // body reaches onResult as null. A decode failure goes to the catch with delivered
            // still false.
            val decoded = decoder.decodeFromString<WishlistResponse?>(responseString)
            delivered = true
            onResult(decoded)
        } catch (t: Throwable) {
            // Cancellation passes through without calling onResult, so the cancelled coroutine's
            // scope still sees it.
            if (t is CancellationException) throw t
            if (delivered) throw t
            SeldaroLogger.e("WishlistNetwork", "$operation failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * shared() works only after a WishlistNetwork has been registered with Koin.
     */
    companion object {
        // Resolves the instance from the root Koin scope.
        fun shared(): WishlistNetwork = KoinPlatform.getKoin().get()
    }
}
