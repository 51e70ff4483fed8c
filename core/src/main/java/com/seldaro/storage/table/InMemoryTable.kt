package com.seldaro.storage.table

import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the maker's local database: the rows of one table, kept in memory for the life of
 * the process and shared by every instance of the table, looked up per business.
 */
open class InMemoryTable<T : Any>(
    private val tableName: String,
    private val idOf: (T) -> String?,
    private val businessIdOf: (T) -> String?,
) {
    companion object {
        private val tables = ConcurrentHashMap<String, MutableMap<String, Any>>()
    }

    @Suppress("UNCHECKED_CAST")
    private val rows: MutableMap<String, T>
        get() = tables.getOrPut(tableName) { ConcurrentHashMap() } as MutableMap<String, T>

    /** Inserts or replaces the row with the same id; a row without an id is not kept. */
    fun insert(row: T?) {
        val id = row?.let(idOf)
        if (row != null && !id.isNullOrEmpty()) rows[id] = row
    }

    fun insert(rows: List<T>?) {
        rows?.forEach { insert(it) }
    }

    /** Every row, of every business. */
    fun retrieveAll(): List<T> = rows.values.toList()

    fun retrieveAll(businessId: String): List<T> = rows.values.filter { businessIdOf(it) == businessId }

    fun retrieveAll(businessId: String, completion: (List<T>) -> Unit) = completion(retrieveAll(businessId))

    fun retrieve(id: String): T? = rows[id]

    /** Every row of the table, whatever business it belongs to. */
    fun allRows(): List<T> = rows.values.toList()

    /** The rows of every business that [predicate] accepts. */
    fun retrieveWhere(predicate: (T) -> Boolean): List<T> = rows.values.filter(predicate)

    fun delete(id: String) { rows.remove(id) }

    fun clear() = rows.clear()
}
