/*
 * Declares the stored-value wallet and its status values, serialized for the wallet endpoints.
 */
package com.seldaro.core.feature.wallet.model

import kotlinx.serialization.Serializable

/**
 * Encoded by constant name by default, so the server's status text must match one of these.
 */
@Serializable
enum class WalletStatus { ACTIVE, SUSPENDED, CLOSED }

/** A stored-value wallet; [balance] is in minor units. */
@Serializable
data class Wallet(
    val id: String = "",
    val userId: String = "",
    val businessId: String = "",
    val customerId: String = "",
    val balance: Long = 0L,
    val currencyCode: String = "",
    val currencySymbol: String = "",
    val status: WalletStatus = WalletStatus.ACTIVE,
)
