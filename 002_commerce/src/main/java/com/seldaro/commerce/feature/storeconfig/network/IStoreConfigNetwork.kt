package com.seldaro.commerce.feature.storeconfig.network

import com.seldaro.core.feature.storeconfig.network.StoreConfigListResponse

/** Each fetch hands its outcome, or null on any failure, to an onResult callback. */
interface IStoreConfigNetwork {
    fun fetchDeliveryTypes(onResult: (StoreConfigListResponse?) -> Unit)
    fun fetchPaymentMethods(onResult: (StoreConfigListResponse?) -> Unit)
    fun fetchPaymentGateways(onResult: (StoreConfigListResponse?) -> Unit)
}
