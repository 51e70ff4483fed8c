/*
 * Drives WalletViewModel through its state flows. Each action returns before its work is done, so
 * the test fires it and then waits until a flow (wallet, balance, isSubmitting, isCreating,
 * isUpdating) shows the expected value. One view model serves every step, so the wallet flow must
 * be pointed at the wallet about to be used. The first test checks balances and the ledger; the
 * second checks refusals.
 */
package com.seldaro.commerce.feature.wallet

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.wallet.handler.WalletHandler
import com.seldaro.commerce.feature.wallet.viewModel.WalletViewModel
import com.seldaro.commerce.awaitValue
import com.seldaro.storage.feature.ledger.repository.LedgerRepository
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.koin.mp.KoinPlatform

class WalletJobTest {
    init { TestStart.ensure() }

    private val vm = WalletViewModel()

    /**
     * The wait matches on customer because the wallet flow holds a single wallet, and here it must
     * be the one just created.
     */
    private suspend fun wallet(customer: String, business: String): String {
        vm.createWallet("user-1", business, customer, "INR", "Rs.")
        return vm.wallet.awaitValue { it?.customerId == customer }!!.id
    }

    /**
     * Waits until no submission is in flight, so the next money move does not overlap the last.
     */
    private suspend fun settled() = vm.isSubmitting.awaitValue { !it }

    @Test
    fun `funds are added, withdrawn and transferred, and each move is written to the ledger`() = runBlocking {
        val a = wallet("wa", "business-wallet")
        val b = wallet("wb", "business-wallet")
        vm.isCreating.awaitValue { !it }
        // Loads wallet a into the flow, since b was created last; later moves and balances refer
        // to a.
        vm.getBalance(a)
        vm.wallet.awaitValue { it?.id == a }
        vm.addFunds(a, 10_000, reference = "top-1")
        vm.balance.awaitValue { it == 10_000L }
        settled()
        vm.withdrawFunds(a, 2_500)
        vm.balance.awaitValue { it == 7_500L }
        settled()
        vm.transferFunds(a, b, 500)
        // The transfer is shown from a's side (7_500 − 500). Seeing b's 500 needs a separate
        // getBalance.
        vm.balance.awaitValue { it == 7_000L }
        settled()
        vm.getBalance(b)
        vm.balance.awaitValue { it == 500L }
        // Gives the ledger writes time to land before the repository is read directly.
        delay(200)
        val ledger = KoinPlatform.getKoin().get<LedgerRepository>().entries("business-wallet")
        // Amounts come back as doubles. Only the credit carries top-1 as its sourceId, and the
        // transfer is expected as DEBIT 500.0 in this business's ledger.
        assertEquals(setOf("CREDIT 10000.0 top-1", "DEBIT 2500.0", "DEBIT 500.0"),
            ledger.map { "${it.direction} ${it.amount}" + if (it.sourceId == "top-1") " top-1" else "" }.toSet())
    }

    @Test
    fun `overdrafts and inactive wallets are refused, locally and by the backend`() = runBlocking {
        val c = wallet("wc", "business-wallet-2")
        vm.getBalance(c)
        vm.wallet.awaitValue { it?.id == c }
        // The new wallet's balance is 0, so withdrawing 100 is refused with this message.
        vm.withdrawFunds(c, 100)
        assertEquals("Insufficient balance or wallet not active", vm.error.value)
        // Both checks must be false: 0 is not a valid amount and RUPEE is not a valid currency
        // code.
        assertFalse(vm.validateAmount(0) || vm.validateCurrency("RUPEE"))

        vm.updateWallet(c, status = "CLOSED")
        vm.wallet.awaitValue { it?.status?.name == "CLOSED" }
        vm.isUpdating.awaitValue { !it }
        assertFalse(vm.isWalletActive(c))
        vm.clearError()
        // With the error cleared, adding funds to the closed wallet is expected to fail at the
        // repository level.
        vm.addFunds(c, 100)
        settled()
        assertEquals("Failed to add funds", WalletHandler.shared().repository.errorMessage.value)
        // Nothing was ever credited, so the balance stays 0.
        assertEquals(0L, vm.getCurrentBalance())
    }
}
