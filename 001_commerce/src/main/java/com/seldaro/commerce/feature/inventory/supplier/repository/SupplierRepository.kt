/*
 * Keeps supplier state in memory as three StateFlows: the full list, the selected supplier and the
 * supplier under edit. Each private mutable flow is published read-only, code in the same module
 * writes through the internal emit functions, and clear resets all three at once.
 */
package com.seldaro.commerce.feature.inventory.supplier.repository

import com.seldaro.core.feature.inventory.supplier.model.Supplier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** In-memory supplier state. */
public class SupplierRepository {
    private val _allSuppliers = MutableStateFlow<List<Supplier>>(ArrayList())
    public val allSuppliers: StateFlow<List<Supplier>> = _allSuppliers

    private val _selectedSupplier = MutableStateFlow<Supplier?>(null)
    public val selectedSupplier: StateFlow<Supplier?> = _selectedSupplier

    private val _editSupplier = MutableStateFlow<Supplier?>(null)
    public val editSupplier: StateFlow<Supplier?> = _editSupplier

    /**
     * StateFlow emit does not suspend and drops a value equal to the current one, so re-emitting
     * an equal list does not notify collectors.
     */
    internal suspend fun emitAllSuppliers(value: List<Supplier>) = _allSuppliers.emit(value)
    internal suspend fun emitSelectedSupplier(value: Supplier?) = _selectedSupplier.emit(value)
    internal suspend fun emitEditSupplier(value: Supplier?) = _editSupplier.emit(value)

    public fun clear() {
        _allSuppliers.value = ArrayList()
        _selectedSupplier.value = null
        _editSupplier.value = null
    }
}
