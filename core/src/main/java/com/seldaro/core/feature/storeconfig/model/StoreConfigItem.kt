package com.seldaro.core.feature.storeconfig.model

import kotlinx.serialization.Serializable

/** One delivery type, payment method or payment gateway a store offers. */
@Serializable
data class StoreConfigItem(val id: String = "", val name: String = "")
