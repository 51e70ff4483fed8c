/*
 * Wraps the transaction REST operations as suspend methods, each a one-line pass through
 * postForResult with its own op name. The private call helper reduces the Result to its value or
 * null, so callback callers lose the ApiError and see only that the call failed.
 * processPaymentAsync instead returns the Result itself. shared() reads the single instance that
 * transactionModule registers in Koin.
 */
package com.seldaro.core.feature.transaction.network

import com.seldaro.core.di.SeldaroKoin

/**
 * The transaction endpoints under `/api/transaction/`. The callback forms run the call and then
 * call back, with null on failure, before they return; the `*Async` forms hand back the ApiError.
 */
class TransactionNetwork {

    companion object {
        private const val TAG = "TransactionNetwork"
        private const val PATH = "/api/transaction/"

        fun shared(): TransactionNetwork = SeldaroKoin.get()
    }

    /**
     * Inline and reified so postForResult sees the concrete request and reply types. onResult runs
     * in the caller's coroutine, once per call unless the coroutine is cancelled.
     */
    private suspend inline fun <reified Req, reified Res> call(op: String, request: Req, onResult: (Res?) -> Unit) =
        onResult(postForResult<Req, Res>(TAG, PATH, op, request).getOrNull())

    suspend fun create(request: CreateTransactionRequest, onResult: (TransactionResponse?) -> Unit) = call("create", request, onResult)

    suspend fun retrieve(request: RetrieveTransactionRequest, onResult: (RetrieveTransactionResponse?) -> Unit) = call("retrieve", request, onResult)

    /**
     * fetchPaginated and the four getBy methods send the same RetrieveTransactionRequest; only the
     * op name tells them apart.
     */
    suspend fun fetchPaginated(request: RetrieveTransactionRequest, onResult: (RetrieveTransactionResponse?) -> Unit) = call("fetch_page", request, onResult)

    suspend fun update(request: UpdateTransactionRequest, onResult: (TransactionResponse?) -> Unit) = call("update", request, onResult)

    suspend fun delete(request: DeleteTransactionRequest, onResult: (TransactionResponse?) -> Unit) = call("delete", request, onResult)

    suspend fun getByWallet(request: RetrieveTransactionRequest, onResult: (RetrieveTransactionResponse?) -> Unit) = call("list_by_wallet", request, onResult)

    suspend fun getByUser(request: RetrieveTransactionRequest, onResult: (RetrieveTransactionResponse?) -> Unit) = call("list_by_user", request, onResult)

    suspend fun getByCustomer(request: RetrieveTransactionRequest, onResult: (RetrieveTransactionResponse?) -> Unit) = call("list_by_customer", request, onResult)

    suspend fun getByOrder(request: RetrieveTransactionRequest, onResult: (RetrieveTransactionResponse?) -> Unit) = call("list_by_order", request, onResult)

    suspend fun processRefund(request: ProcessRefundRequest, onResult: (TransactionResponse?) -> Unit) = call("process_refund", request, onResult)

    suspend fun verifyTransaction(request: VerifyTransactionRequest, onResult: (TransactionResponse?) -> Unit) = call("verify", request, onResult)

    suspend fun exportTransactions(request: ExportTransactionsRequest, onResult: (ExportTransactionsResponse?) -> Unit) = call("export", request, onResult)

    suspend fun processPaymentAsync(request: ProcessPaymentRequest): Result<ProcessPaymentResponse> =
        postForResult(TAG, PATH, "process_payment", request)
}
