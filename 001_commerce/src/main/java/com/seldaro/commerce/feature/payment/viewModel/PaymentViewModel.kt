/*
 * Builds payment create and find requests and reports each result to a callback as a Payment or
 * null. create fills its request from navigation args, the matching order, the selected store,
 * auth state and the active gateway, and args take priority over the order. Both calls wrap the
 * network request in startLoading and stopLoading.
 */
package com.seldaro.commerce.feature.payment.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.feature.alert.handler.AlertHandler
import com.seldaro.commerce.feature.order.repository.IOrderRepository
import com.seldaro.commerce.feature.payment.network.PaymentNetwork
import com.seldaro.commerce.feature.payment.repository.PaymentRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.payment.gateways.PaymentGatewayRegistry
import com.seldaro.core.feature.payment.model.Payment
import com.seldaro.core.feature.payment.model.RazorpayPayment
import com.seldaro.core.feature.payment.network.CreatePaymentRequest
import com.seldaro.core.feature.payment.network.RetrievePaymentRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.navigation.NavArgs
import com.seldaro.core.network.IdempotencyKey
import kotlin.time.Clock
import org.koin.mp.KoinPlatform

class PaymentViewModel : AppViewModel() {
    val repository = KoinPlatform.getKoin().scopeRegistry.rootScope.get<PaymentRepository>()
    private val storeRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get<BusinessStoreRepository>()
    val allPayments = repository.allPayment

    fun create(param: NavArgs?, callBack: (Payment?) -> Unit) {
        // Missing args give an empty orderId, which can then match only an order whose id is also
        // empty.
        val orderId = param?.orderId ?: ""
        val orderRepo = KoinPlatform.getKoin().scopeRegistry.rootScope.get<IOrderRepository>()
        val order = orderRepo.allOrder.value.find { it.id == orderId }
        // Priority is args, then order, then the business handler. For example, args with an empty
        // id and an order holding "b7" give "b7".
        val selectedBannerBusinessId = when {
            !param?.selectedBannerBusinessId.isNullOrEmpty() -> param!!.selectedBannerBusinessId!!
            order != null && !order.selectedBannerBusinessId.isNullOrEmpty() -> order.selectedBannerBusinessId
            else -> BusinessHandler.shared().selectedBannerBusinessId
        }
        // Same precedence, but there is no handler fallback. With no usable args or order value,
        // the address stays empty.
        val addressId =
            if (param?.addressId.isNullOrEmpty()) {
                if (order != null && !order.addressId.isNullOrEmpty()) {
                    order.addressId
                } else {
                    ""
                }
            } else {
                param.addressId!!
            }
        val storeId = storeRepository.selectedStore.value.id
        val userId = AuthHandler.shared().userId
        // Scope for the idempotency key is the order id, then the requested orderId, then the
        // current epoch milliseconds. Calls without any order id therefore get time-based scopes.
        val paymentScope =
            order?.id?.takeIf { it.isNotEmpty() }
                ?: orderId.takeIf { it.isNotEmpty() }
                ?: Clock.System.now().toEpochMilliseconds().toString()
        val gatewayTag = PaymentGatewayRegistry.activeGateway.name
        // The key input joins scope and gateway name. For example, order "o42" with gateway "G"
        // gives "o42:G". A blank userId is passed as null.
        val paymentNetworkIdempotencyKey =
            IdempotencyKey.forRequest(
                operation = "createPayment",
                request = "$paymentScope:$gatewayTag",
                userId = userId.ifBlank { null },
            )
        // type becomes TAKE_AWAY when addressId is empty and DELIVERY otherwise. pricingId is
        // empty when no order was found.
        val request = CreatePaymentRequest(
            created = Clock.System.now().toEpochMilliseconds(),
            mobile = AuthHandler.shared().repository.authUser.value.mobile,
            store = storeId,
            user = userId,
            business = selectedBannerBusinessId,
            bannerBusinessId = selectedBannerBusinessId,
            addressId = addressId,
            pricingId = order?.pricingId ?: "",
            deviceId = AuthHandler.shared().deviceId,
            paymentGateway = PaymentGatewayRegistry.activeGateway.name,
            type = if (addressId.isEmpty()) "TAKE_AWAY" else "DELIVERY",
            idempotencyKey = paymentNetworkIdempotencyKey,
        )

        startLoading()
        PaymentNetwork.shared().create(request) {
            // Loading stops first, so it ends on both the failure and success paths.
            stopLoading()
            // A null response, a null payload or a payload with an empty id is logged and reported
            // to the callback as null.
            if (it?.payload == null || it.payload!!.id.isEmpty()) {
                SeldaroLogger.e("PaymentViewModel","create: null response or payload")
                callBack(null)
                return@create
            }
            callBack(it.payload)
        }
    }

    /**
     * Follows the same loading and null-reporting rules as create.
     */
    fun find(id: String, callBack: (Payment?) -> Unit) {
        val request = RetrievePaymentRequest(id = id)

        startLoading()
        PaymentNetwork.shared().find(request) {
            stopLoading()
            if (it?.payload == null || it.payload!!.id.isEmpty()) {
                SeldaroLogger.e("PaymentViewModel","find: null response or payload")
                callBack(null)
                return@find
            }
            callBack(it.payload)
        }
    }

    /**
     * Decodes data as RazorpayPayment with the view model's JSON decoder and shows its string form
     * in an alert. Nothing here catches a decoding failure.
     */
    fun onRazorPaySuccess(data: String) {
        val payment = getJsonDecoder().decodeFromString<RazorpayPayment>(data)
        AlertHandler.shared().showAlert("Oops!", payment.toString())
    }
}
