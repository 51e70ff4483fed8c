/*
 * Holds restock-alert state as four observable flows: every alert, the selected one, the one being
 * edited and those triggered. Writers use the suspend emitters, readers collect the read-only
 * views, and clear resets all four at once.
 */
package com.seldaro.commerce.feature.inventory.restock.repository

import com.seldaro.core.feature.inventory.restock.model.RestockAlert
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class RestockAlertRepository {

    private val _allRestockAlerts: MutableStateFlow<MutableList<RestockAlert>> =
        MutableStateFlow(mutableListOf())
    val allRestockAlerts: StateFlow<MutableList<RestockAlert>>
        get() = _allRestockAlerts
    /**
     * StateFlow drops a value equal to the current one, so a list with unchanged contents wakes no
     * collectors.
     */
    internal suspend fun emitAllRestockAlerts(value: MutableList<RestockAlert>) =
        _allRestockAlerts.emit(value)

    private val _selectedRestockAlert: MutableStateFlow<RestockAlert?> =
        MutableStateFlow(null)
    val selectedRestockAlert: StateFlow<RestockAlert?>
        get() = _selectedRestockAlert
    internal suspend fun emitSelectedRestockAlert(value: RestockAlert?) =
        _selectedRestockAlert.emit(value)

    private val _editRestockAlert: MutableStateFlow<RestockAlert?> =
        MutableStateFlow(null)
    val editRestockAlert: StateFlow<RestockAlert?>
        get() = _editRestockAlert
    internal suspend fun emitEditRestockAlert(value: RestockAlert?) =
        _editRestockAlert.emit(value)

    private val _triggeredAlerts: MutableStateFlow<MutableList<RestockAlert>> =
        MutableStateFlow(mutableListOf())
    val triggeredAlerts: StateFlow<MutableList<RestockAlert>> = _triggeredAlerts
    internal suspend fun emitTriggeredAlerts(value: MutableList<RestockAlert>) =
        _triggeredAlerts.emit(value)


    /**
     * Writes value directly, so it can run outside a coroutine; each flow returns to its starting
     * empty list or null.
     */
    fun clear() {
        _allRestockAlerts.value = mutableListOf()
        _selectedRestockAlert.value = null
        _editRestockAlert.value = null
        _triggeredAlerts.value = mutableListOf()
    }
}
