package com.seldaro.commerce.feature.shipping.network

/**
 * The name `commerceModule` registers the shipping network under: the same class as
 * [ShippingConfigNetwork], which [com.seldaro.commerce.feature.shipping.handler.ShippingConfigHandler]
 * resolves.
 */
typealias WooCommShippingNetwork = ShippingConfigNetwork
