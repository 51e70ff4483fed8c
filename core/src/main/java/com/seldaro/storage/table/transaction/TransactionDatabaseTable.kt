/*
 * Transactions in the shared "transaction" table, keyed by transactionId rather than id.
 */
package com.seldaro.storage.table.transaction

import com.seldaro.core.feature.transaction.model.Transaction
import com.seldaro.storage.table.InMemoryTable

class TransactionDatabaseTable : InMemoryTable<Transaction>("transaction", { it.transactionId }, { it.businessId })
