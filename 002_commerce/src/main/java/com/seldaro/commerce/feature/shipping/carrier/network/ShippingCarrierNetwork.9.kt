package com.seldaro.commerce.feature.shipping.carrier.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.shipping.carrier.network.CarrierListResponse
import com.seldaro.core.feature.shipping.carrier.network.RetrieveCarrierRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

public class ShippingCarrierNetwork : IShippingCarrierNetwork {

    private val json: Json = AppJson.json

    /**
     * Failures come back as Result.failure, mostly as an ApiError, but a failed body read keeps
     * its own error. Cancellation is rethrown and, since the outer result is unwrapped with
     * getOrThrow, reaches the caller.
     */
    override suspend fun retrieveCarriersAsync(
        request: RetrieveCarrierRequest,
    ): Result<CarrierListResponse> = runCatching {
        	// A new key is made on each call, so separate calls never share one.
        	val idempotencyKey = IdempotencyKey.fresh()
	val tag = "ShippingCarrierNetwork"
	val method = "retrieveCarriers"
    val json = this.json
	runCatching {
	    val response = seldaroClient.preparePost(url("RETRIEVE_CARRIER")) {
		contentType(ContentType.Application.Json)
		header("Idempotency-Key", idempotencyKey)
		setBody(request)
	    }.execute()
	    val code = response.status.value
	    // The body is read before the status check so a non-2xx body can be turned into an
	    // ApiError.
	    val bodyResult = response.readCappedResponseBody(tag, method)
	    
	    // A failed body read is returned as the call's failure
	    val body = bodyResult.getOrElse {
		return@runCatching Result.failure(it)
	    }
	    
    	if (!response.status.isSuccess()) {
    	    SeldaroLogger.e(tag, "$method: HTTP error ($code)")
    	    return@runCatching Result.failure(apiErrorForErrorBody(code, body))
    	}
    
    	// A blank 2xx body is reported as empty_response instead of failing later as decode_error.
    	if (body.isBlank()) {
    	    SeldaroLogger.e(tag, "$method: blank response body")
    	    return@runCatching Result.failure(
    		ApiError.Server("empty_response", "Server returned empty response", code),
    	    )
    	}
    
	    runCatching {
	    		json.decodeFromString(CarrierListResponse.serializer(), body).also {
		    SeldaroLogger.d(tag, "$method: success")
		}
	    }.fold(onSuccess = { Result.success(it) }, onFailure = { error ->
		if (error is CancellationException) throw error
		// Only exceptions count as decode failures; errors go to the handler below
		if (error !is Exception) throw error
		SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${error.message}", error)
		Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${error.message}", code))
	    })
	}.getOrElse { error ->
	    if (error is CancellationException) throw error
	    // Timeout is matched ahead of IOException, so a timeout that is also an IOException still
	    // maps to ApiError.Timeout.
	    when (error) {
		is ResponseException -> Result.failure(apiErrorForResponseException(error, tag, method))
		is HttpRequestTimeoutException -> {
		    SeldaroLogger.e(tag, "$method timed out: ${error.message}", error)
		    Result.failure(ApiError.Timeout(cause = error, message = error.message ?: "Request timed out"))
		}
	     	    	is IOException -> {
			SeldaroLogger.e(tag, "$method I/O error: ${error.message}", error)
			Result.failure(ApiError.Network("network_error", error.message ?: "Network I/O error", error))
	    }
	 	    else -> {
			SeldaroLogger.e(tag, "$method failed: ${error.message}", error)
			Result.failure(ApiError.Network("network_error", error.message ?: "Network request failed", error))
	    }
	    }
	}
    }.getOrThrow()
}
