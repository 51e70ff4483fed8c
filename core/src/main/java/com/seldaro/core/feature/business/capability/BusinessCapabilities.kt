package com.seldaro.core.feature.business.capability

import com.seldaro.core.feature.business.business.model.Business
import java.util.concurrent.ConcurrentHashMap

/** What a business's plan allows. */
data class BusinessCapabilities(val supportsNegativeInventory: Boolean = false)

private val capabilitiesByBusinessId = ConcurrentHashMap<String, BusinessCapabilities>()

/** The business's capabilities: the defaults until others are set for it. */
fun Business.getCapabilities(): BusinessCapabilities = capabilitiesByBusinessId[id] ?: BusinessCapabilities()

fun Business.setCapabilities(capabilities: BusinessCapabilities) { capabilitiesByBusinessId[id] = capabilities }
