/*
 * Holds the current loyalty program, the customer's account and the transaction history as state
 * flows, so collectors see each new value as it is set. Writers replace whole values instead of
 * mutating them in place, and clear resets all three to their empty state.
 */
package com.seldaro.commerce.feature.loyalty.repository

import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.loyalty.model.LoyaltyAccount
import com.seldaro.core.feature.loyalty.model.LoyaltyProgram
import com.seldaro.core.feature.loyalty.model.LoyaltyTransaction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

class LoyaltyRepository {

    companion object {
        // Resolved from the root Koin scope
        fun shared(): LoyaltyRepository = KoinPlatform.getKoin().get<LoyaltyRepository>()
    }

    private val _program = MutableStateFlow<LoyaltyProgram?>(null)
    val program: StateFlow<LoyaltyProgram?> = _program

    private val _account = MutableStateFlow<LoyaltyAccount?>(null)
    val account: StateFlow<LoyaltyAccount?> = _account

    private val _transactionHistory = MutableStateFlow<List<LoyaltyTransaction>>(emptyList())
    val transactionHistory: StateFlow<List<LoyaltyTransaction>> = _transactionHistory

    fun updateProgram(program: LoyaltyProgram?) { _program.value = program }
    fun updateAccount(account: LoyaltyAccount?) { _account.value = account }

    fun updateTransactionHistory(transactions: List<LoyaltyTransaction>) {
        _transactionHistory.value = transactions
    }

    fun addTransaction(transaction: LoyaltyTransaction) {
        // Builds a new list with the transaction in front, so history [B, A] plus C gives [C, B,
        // A]; assigning a new list is what makes the flow emit.
        _transactionHistory.value = listOf(transaction) + _transactionHistory.value
    }

    fun updatePointsBalance(newBalance: Int) {
        // With no account loaded, the new balance is dropped rather than kept for later, so
        // updateAccount must run first.
        val current = _account.value ?: return
        _account.value = current.copy(points = newBalance).preserveBase(current)
    }

    fun clear() {
        _program.value = null
        _account.value = null
        _transactionHistory.value = emptyList()
    }
}
