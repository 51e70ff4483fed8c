/*
 * Keeps the list of product sizes and the size chosen for the banner as two state flows that are
 * updated separately. Writes go through internal suspend emitters and reads through read-only
 * StateFlow views. clear() resets the list to empty and the selection to null.
 */
package com.seldaro.commerce.feature.inventory.repository

import com.seldaro.core.feature.inventory.size.model.Size
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SizeRepository : ISizeRepository {

    private val _sizeLiveData: MutableStateFlow<List<Size>> = MutableStateFlow(mutableListOf())

    override val allSize: StateFlow<List<Size>>
        get() = _sizeLiveData

    /**
     * Emiting all products size
     *
     * @param value List<Size>
     * */
    internal suspend fun emitSizeLiveData(value: List<Size>) {
        _sizeLiveData.emit(value)
    }

    /**
     * Selected Size Banner State
     * */
    private val _selectedBannerSizeState = MutableStateFlow<Size?>(null)
    override val selectedBannerSize: StateFlow<Size?>
        get() = _selectedBannerSizeState

    /**
     * Emitting to selected banner size
     *
     * @param value Size?
     * */
    internal suspend fun emitSelectedBannerSizeState(value: Size?) {
        _selectedBannerSizeState.emit(value)
    }

    /**
     * Assigns value directly instead of calling the emitters, so it needs no coroutine scope; the
     * list and the selection reset independently.
     */
    fun clear() {
        _sizeLiveData.value = mutableListOf()
        _selectedBannerSizeState.value = null
    }
}
