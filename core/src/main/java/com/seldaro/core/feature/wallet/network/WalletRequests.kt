/*
 * Serializable request bodies for wallet create, retrieve, update, delete, balance and fund
 * movements, plus the two reply envelopes that wrap one wallet or a list of wallets. Every field
 * has a default, so a request can be built with only the fields its call needs, and amounts are
 * Long values. Both replies share one status, message and payload shape.
 */
package com.seldaro.core.feature.wallet.network

import com.seldaro.core.feature.wallet.model.Wallet
import kotlinx.serialization.Serializable

@Serializable
data class CreateWalletRequest(
    val userId: String = "",
    val businessId: String = "",
    val customerId: String = "",
    val currencyCode: String = "",
    val currencySymbol: String = "",
)

/**
 * All four ids are nullable with a null default, so a lookup can be built with any one of them.
 */
@Serializable
data class RetrieveWalletRequest(
    val walletId: String? = null,
    val userId: String? = null,
    val customerId: String? = null,
    val businessId: String? = null,
)

@Serializable
data class RetrieveAllWalletRequest(val userId: String? = null, val customerId: String? = null, val businessId: String? = null)

@Serializable
data class RetrieveBusinessWalletRequest(val businessId: String = "")

/**
 * Apart from id, every field is nullable with a null default, so an update carries only the values
 * set on it.
 */
@Serializable
data class UpdateWalletRequest(
    val id: String = "",
    val balance: Long? = null,
    val status: String? = null,
    val currency: String? = null,
    val currencySymbol: String? = null,
)

@Serializable
data class DeleteWalletRequest(val walletId: String = "")

@Serializable
data class GetBalanceRequest(val walletId: String = "")

@Serializable
data class AddFundsRequest(val walletId: String = "", val amount: Long = 0L, val description: String = "", val reference: String = "")

@Serializable
data class WithdrawFundsRequest(val walletId: String = "", val amount: Long = 0L, val description: String = "", val reference: String = "")

@Serializable
data class TransferFundsRequest(val fromWalletId: String = "", val toWalletId: String = "", val amount: Long = 0L, val description: String = "")

/** The reply for one wallet; [success] reads the envelope status. */
@Serializable
data class WalletResponse(val status: String = "", val message: String = "", val payload: Wallet? = null) {
    // A status of "success" or "Success" also counts, while an empty status, which is the default,
    // gives false.
    val success: Boolean get() = status.equals("SUCCESS", ignoreCase = true)
}

/** The reply for a list of wallets; [success] reads the envelope status. */
@Serializable
data class RetrieveWalletResponse(val status: String = "", val message: String = "", val payload: List<Wallet>? = null) {
    val success: Boolean get() = status.equals("SUCCESS", ignoreCase = true)
}
