package com.seldaro.commerce.feature.inventory.transferOrder.network

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.transferOrder.network.RetrieveTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderDetailResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

@StabilityInferred(parameters = 0)
class TransferOrderNetwork : BaseNetwork(),
    ITransferOrderNetwork{

    // MARK: --------------- Public Functions ---------------
    override suspend fun retrieve(
        request:RetrieveTransferOrderRequest,
        onResult:(TransferOrderDetailResponse?)->Unit
    ){
        val urlString = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/warehouse/transfer-order/","get")
        // Every path, failure included, calls onResult exactly once; null means no usable order.
        try{
            // A new key is made on each call, so two retrieve calls never share one.
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.preparePost(urlString){
                contentType(ContentType.Application.Json)
                header("Idempotency-Key",key)
                setBody(request)
            }.execute()

            val body = response.bodyAsText()
            // A blank body yields null whatever the HTTP status.
            if (body.isBlank()) {
                SeldaroLogger.e("TransferOrderNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("TransferOrderNetwork", "retrieve: success")

            if(!response.status.isSuccess()){
                SeldaroLogger.e("TransferOrderNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            val json = getDecoder()
            // Decoding to a nullable type lets a JSON null body come back as null instead of
            // throwing.
            val decoded = json.decodeFromString<TransferOrderDetailResponse?>(body)
            onResult(decoded)
        }catch (e:CancellationException){
            // Rethrown so coroutine cancellation still propagates; the catch below would otherwise
            // swallow it and report a null result.
            throw e
        }catch (e:Throwable){
            SeldaroLogger.e("TransferOrderNetwork", "retrieve failed: ${e.message}", e)
            onResult(null)
        }
    }

}
