/*
 * Names the product to blacklist within a business.
 */
package com.seldaro.core.feature.inventory.blacklist.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateBlacklistRequest(val businessId: String = "", val productId: String = "")
