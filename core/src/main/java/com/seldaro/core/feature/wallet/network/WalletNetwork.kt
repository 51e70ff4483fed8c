/*
 * Wraps the wallet REST operations as suspend methods, each sending one POST through the
 * transaction package's postForResult. Two private helpers turn the Result into callbacks: call
 * hands over the value or null, and callWithError also hands over the failure's message. Only
 * retrieveAll and retrieveForBusiness use the second form. shared() reads the instance that
 * walletModule registers in Koin.
 */
package com.seldaro.core.feature.wallet.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.transaction.network.postForResult

/**
 * The wallet endpoints under `/api/wallet/`. Each call runs and then calls back, with null on
 * failure (and the error's message where the callback takes one), before it returns.
 */
class WalletNetwork {

    companion object {
        private const val TAG = "WalletNetwork"
        private const val PATH = "/api/wallet/"

        fun shared(): WalletNetwork = SeldaroKoin.get()
    }

    private suspend inline fun <reified Req, reified Res> call(op: String, request: Req, onResult: (Res?) -> Unit) =
        onResult(postForResult<Req, Res>(TAG, PATH, op, request).getOrNull())

    /**
     * On success the message slot is null; on failure the reply slot is null and the message is
     * the ApiError's.
     */
    private suspend inline fun <reified Req, reified Res> callWithError(op: String, request: Req, onResult: (Res?, String?) -> Unit) =
        postForResult<Req, Res>(TAG, PATH, op, request).let { onResult(it.getOrNull(), it.exceptionOrNull()?.message) }

    suspend fun create(request: CreateWalletRequest, onResult: (WalletResponse?) -> Unit) = call("create", request, onResult)

    suspend fun retrieve(request: RetrieveWalletRequest, onResult: (RetrieveWalletResponse?) -> Unit) = call("retrieve", request, onResult)

    suspend fun retrieveAll(request: RetrieveAllWalletRequest, onResult: (RetrieveWalletResponse?, String?) -> Unit) =
        callWithError("retrieve_all", request, onResult)

    suspend fun retrieveForBusiness(request: RetrieveBusinessWalletRequest, onResult: (RetrieveWalletResponse?, String?) -> Unit) =
        callWithError("list_for_business", request, onResult)

    suspend fun update(request: UpdateWalletRequest, onResult: (WalletResponse?) -> Unit) = call("update", request, onResult)

    suspend fun delete(request: DeleteWalletRequest, onResult: (WalletResponse?) -> Unit) = call("delete", request, onResult)

    suspend fun getBalance(request: GetBalanceRequest, onResult: (WalletResponse?) -> Unit) = call("get_balance", request, onResult)

    suspend fun addFunds(request: AddFundsRequest, onResult: (WalletResponse?) -> Unit) = call("add_funds", request, onResult)

    suspend fun withdrawFunds(request: WithdrawFundsRequest, onResult: (WalletResponse?) -> Unit) = call("withdraw_funds", request, onResult)

    /**
     * Like every call here, it takes its idempotency key from IdempotencyKey.fresh() inside
     * postForResult on each invocation; a caller cannot pass its own.
     */
    suspend fun transferFunds(request: TransferFundsRequest, onResult: (WalletResponse?) -> Unit) = call("transfer_funds", request, onResult)
}
