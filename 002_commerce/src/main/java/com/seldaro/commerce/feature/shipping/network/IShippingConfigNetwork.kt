/*
 * Declares create, update, delete and retrieve for a business's shipping config, each reporting
 * one ShippingConfig through a callback.
 */
package com.seldaro.commerce.feature.shipping.network

import com.seldaro.core.feature.shipping.model.ShippingConfig
import com.seldaro.core.feature.shipping.network.CreateShippingConfigRequest
import com.seldaro.core.feature.shipping.network.RetrieveShippingConfigRequest
import com.seldaro.core.feature.shipping.network.UpdateShippingConfigRequest

/**
 * Callback-based calls, each reporting the resulting ShippingConfig, or null when none comes back.
 */
interface IShippingConfigNetwork {

    fun create(
        request: CreateShippingConfigRequest,
        onResult : (ShippingConfig?) -> Unit
    )

    fun update(
        request: UpdateShippingConfigRequest,
        onResult : (ShippingConfig?) -> Unit
    )

    /**
     * delete takes id and businessId directly, the same two fields DeleteShippingConfigRequest
     * carries.
     */
    fun delete(
        id: String,
        businessId: String,
        onResult : (ShippingConfig?) -> Unit
    )

    /**
     * retrieve yields a single config, not a list.
     */
    fun retrieve(
        request: RetrieveShippingConfigRequest,
        onResult : (ShippingConfig?) -> Unit
    )

}
