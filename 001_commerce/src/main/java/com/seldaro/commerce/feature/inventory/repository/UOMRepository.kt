/*
 * Keeps unit-of-measure state as two observable flows, the full list and the banner's chosen unit,
 * written through suspend emitters and reset together by clear.
 */
package com.seldaro.commerce.feature.inventory.repository

import com.seldaro.core.feature.inventory.uom.model.UOM
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class UOMRepository {

    private val _uomLiveData: MutableStateFlow<MutableList<UOM>> =
        MutableStateFlow(mutableListOf())
    val allUom: StateFlow<MutableList<UOM>>
        get() = _uomLiveData
    internal suspend fun emitUomLiveData(value: MutableList<UOM>) =
        _uomLiveData.emit(value)


    private val _selectedBannerUomState: MutableStateFlow<UOM?> =
        MutableStateFlow(null)
    val selectedBannerUom: StateFlow<UOM?>
        get() = _selectedBannerUomState
    internal suspend fun emitSelectedBannerUomState(value: UOM?) =
        _selectedBannerUomState.emit(value)


    /**
     * Sets value directly rather than emitting, so it needs no coroutine; collectors then get an
     * empty list and null.
     */
    fun clear() {
        _uomLiveData.value = mutableListOf()
        _selectedBannerUomState.value = null
    }
}
