package com.seldaro.core.feature.order.reason

import kotlinx.serialization.Serializable

/** Why an order's status was changed; NONE when no reason was given. */
@Serializable
enum class OrderReason { NONE, OTHER }
