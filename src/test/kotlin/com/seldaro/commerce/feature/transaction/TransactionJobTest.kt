/*
 * Tests transactions through a view model and the shared handler's repository, waiting on their
 * state flows with awaitValue. It covers creating, listing, totalling, filtering, exporting and
 * deleting; a payment queued while the backend is unreachable and later replayed; the sync handler
 * rejecting bad events; and the refund rules. The offline test changes the shared base URL and
 * must set it back before replaying, because the replay has to reach the real backend.
 */
package com.seldaro.commerce.feature.transaction

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.transaction.handler.TransactionHandler
import com.seldaro.commerce.feature.transaction.sync.TransactionSyncHandler
import com.seldaro.commerce.feature.transaction.viewModel.TransactionViewModel
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.sync.model.SyncEvent
import com.seldaro.core.feature.transaction.model.TransactionStatus
import com.seldaro.core.feature.transaction.network.ExportTransactionsRequest
import com.seldaro.core.feature.transaction.network.TransactionNetwork
import com.seldaro.commerce.awaitValue
import com.seldaro.commerce.grantPermissions
import com.seldaro.storage.feature.sync.Sync
import com.seldaro.storage.feature.sync.handler.SyncResult
import com.seldaro.storage.table.transaction.TransactionDatabaseTable
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class TransactionJobTest {
    init { TestStart.ensure() }

    private val vm = TransactionViewModel()
    private val repository = TransactionHandler.shared().repository

    /**
     * Waits for isCreating to end so that each create is done before the next one starts or the
     * list is read.
     */
    private suspend fun create(business: String, order: String, type: String, amount: Long, description: String) {
        vm.createTransaction("w-1", "user-1", business, "c-1", order, type, amount, "INR", description = description)
        vm.isCreating.awaitValue { !it }
    }

    @Test
    fun `transactions are created, listed, totalled, filtered, exported and deleted`() = runBlocking {
        create("business-tx", "o-1", "sale", 25_000, "Shoes")
        create("business-tx", "o-2", "sale", 4_500, "Socks")
        create("business-tx", "o-3", "payment", 12_000, "Deposit")
        vm.retrieveTransactions(businessId = "business-tx")
        vm.transactions.awaitValue { it.size == 3 }
        // The three amounts add up: 25000 + 4500 + 12000 = 41500.
        assertEquals(41_500L, vm.getTotalAmount())
        vm.uiState.awaitValue { it.totalAmount == 41_500L && it.transactionCount == 3 }
        // Only the two sales count here: 25000 + 4500 = 29500.
        assertEquals(29_500L, vm.getTotalAmountByType("sale"))
        assertEquals(2, vm.getTransactionCountByType("sale"))
        // The range 4000 to 15000 keeps Socks at 4500 and Deposit at 12000, in that order, and
        // leaves out Shoes at 25000.
        assertEquals(listOf("Socks", "Deposit"), vm.filterTransactionsByAmountRange(4_000.0, 15_000.0).map { it.description })
        var csv = ""
        // The filter type is uppercase while the transactions were created as "sale", and the test
        // expects the CSV to come back with three lines.
        TransactionNetwork.shared().exportTransactions(ExportTransactionsRequest(businessId = "business-tx", type = "SALE")) { csv = it!!.payload!! }
        assertEquals(3, csv.lines().size)

        val socks = vm.transactions.value.first { it.description == "Socks" }
        vm.deleteTransaction(socks.transactionId)
        // A delete ends with the repository's single transaction state cleared to null.
        repository.transactionState.awaitValue { it == null }
        vm.retrieveTransactions(businessId = "business-tx")
        vm.transactions.awaitValue { it.size == 2 }
        // With Socks gone the total drops by 4500, from 41500 to 37000, across two transactions.
        vm.uiState.awaitValue { it.totalAmount == 37_000L && it.transactionCount == 2 }
        Unit
    }

    @Test
    fun `a payment the backend cannot reach is queued and replayed, one it refuses is not`() = runBlocking {
        val online = SeldaroConfig.shared().baseUrl
        // ServerSocket(0) binds a free port and closes it at once, so the base URL points at a
        // port where nothing listens and the payment cannot connect.
        SeldaroConfig.shared().baseUrl = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        vm.processPayment("w-1", "o-offline", 3_300, "CASH", userId = "user-1", businessId = "business-sync", customerId = "c-1")
        // An unreachable payment is kept locally as PENDING under an id starting with OFFLINE-.
        assertEquals(TransactionStatus.PENDING, vm.transaction.awaitValue { it?.transactionId?.startsWith("OFFLINE-") == true }!!.status)
        repository.isLoading.awaitValue { !it }
        SeldaroConfig.shared().baseUrl = online

        // Every queued event must replay as Success, and the stored payment's 3300 then appears in
        // the local transaction table.
        assertTrue(Sync.manager.replayPending().all { it.second == SyncResult.Success })
        assertEquals(listOf(3_300L), TransactionDatabaseTable().retrieveAll("business-sync").map { it.amount })

        // A wallet payment from a wallet the backend does not hold is refused: an error, no queue.
        vm.processPayment("no-such-wallet", "o-x", 100, "WALLET", businessId = "business-sync")
        // The error message must name the unknown wallet, and the check after processing ends
        // expects nothing queued for replay.
        assertTrue(vm.error.awaitValue { it != null }!!.contains("unknown wallet"))
        vm.isProcessing.awaitValue { !it }
        assertTrue(Sync.repository.pendingEvents().isEmpty())
    }

    @Test
    fun `the replay rejects other event types and malformed payloads`() = runBlocking {
        val handler = TransactionSyncHandler()
        // The transaction sync handler accepts only payment events: another event type is
        // rejected, and so is a payment payload that is not JSON.
        assertIs<SyncResult.Reject>(handler.handle(SyncEvent(id = "e1", eventType = "ORDER_CREATED", payload = "{}")))
        assertIs<SyncResult.Reject>(handler.handle(SyncEvent(id = "e2", eventType = "PAYMENT_PROCESSED", payload = "not json")))
        Unit
    }

    @Test
    fun `refunds need the permission, a completed transaction and an amount within it`() = runBlocking {
        create("business-refund", "o-r", "sale", 2_000, "Hat")
        val paid = vm.transaction.awaitValue { it?.orderId == "o-r" }!!
        // A refund may be as large as the 2000 paid but not one unit more.
        assertTrue(vm.canProcessRefund(paid.transactionId, 2_000))
        assertTrue(!vm.canProcessRefund(paid.transactionId, 2_001))

        repository.processRefund(paid.transactionId, 500, "no permission")
        // Without the canProcessRefund permission the refund is refused, and the message starts
        // with "Access Denied".
        assertTrue(repository.errorMessage.value!!.startsWith("Access Denied"))
        grantPermissions("canProcessRefund")
        repository.processRefund(paid.transactionId, 1_500, "first")
        // A refund is recorded as a new transaction whose reference is the original transaction's
        // id, carrying the 1500 refunded.
        assertEquals(1_500L, vm.transaction.awaitValue { it?.reference == paid.transactionId }!!.amount)
        repository.processRefund(paid.transactionId, 600, "beyond the sale")
        // After 1500 is refunded, a further 600 would bring the total to 2100, above the 2000
        // paid, so it fails.
        assertEquals("Failed to process refund", repository.errorMessage.value)
    }
}
