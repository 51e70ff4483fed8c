/*
 * Records ledger entries in an in-memory table and reads back the entries of one business. The
 * table is given the entry id and the businessId as its two key functions, and entries reads by
 * businessId. recordTransaction builds a LedgerEntry from its arguments, with status COMPLETED
 * unless one is given, and inserts it.
 */
package com.seldaro.storage.feature.ledger.repository

import com.seldaro.storage.table.InMemoryTable

/** One money movement written to the local ledger. */
data class LedgerEntry(
    val id: String,
    val sourceType: String,
    val sourceId: String,
    val businessId: String,
    val userId: String,
    val customerId: String,
    val amount: Double,
    val currencyCode: String,
    val direction: String,
    val deviceId: String,
    val status: String,
)

/** The local ledger: every credit and debit, kept per business in the local table. */
class LedgerRepository {
    private val table = InMemoryTable<LedgerEntry>("ledger", { it.id }, { it.businessId })

    /**
     * Amount is a Double and direction a free string, and neither is checked here, so the caller
     * decides sign and meaning.
     */
    suspend fun recordTransaction(
        id: String,
        sourceType: String,
        sourceId: String,
        businessId: String,
        userId: String,
        customerId: String,
        amount: Double,
        currencyCode: String,
        direction: String,
        deviceId: String,
        status: String = "COMPLETED",
    ) {
        table.insert(LedgerEntry(id, sourceType, sourceId, businessId, userId, customerId, amount, currencyCode, direction, deviceId, status))
    }

    fun entries(businessId: String): List<LedgerEntry> = table.retrieveAll(businessId)
}
