/*
 * Holds in-memory state for digital products and deliveries as four StateFlows, each holding a
 * list or a selected item, exposed read-only while writes go through this repository's methods.
 * New items are prepended, and removals and download-count updates also keep the matching
 * selection consistent, while clear resets all four flows. Every write replaces the flow value
 * with a new list instead of mutating the old one, so collectors see each change.
 */
package com.seldaro.commerce.feature.digital.repository

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.digital.model.DigitalDelivery
import com.seldaro.core.feature.digital.model.DigitalProduct
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DigitalProductRepository {

    companion object {
        fun shared(): DigitalProductRepository {
            // Returns the instance registered in SeldaroKoin rather than constructing one.
            return SeldaroKoin.get()
        }
    }

    private val productsState = MutableStateFlow<List<DigitalProduct>>(emptyList())
    val products: StateFlow<List<DigitalProduct>> = productsState

    private val selectedProductState = MutableStateFlow<DigitalProduct?>(null)
    val selectedProduct: StateFlow<DigitalProduct?> = selectedProductState

    private val deliveriesState = MutableStateFlow<List<DigitalDelivery>>(emptyList())
    val deliveries: StateFlow<List<DigitalDelivery>> = deliveriesState

    private val selectedDeliveryState = MutableStateFlow<DigitalDelivery?>(null)
    val selectedDelivery: StateFlow<DigitalDelivery?> = selectedDeliveryState

    fun updateProducts(products: List<DigitalProduct>) {
        productsState.value = products
    }

    fun updateSelectedProduct(product: DigitalProduct?) {
        selectedProductState.value = product
    }

    fun addProduct(product: DigitalProduct) {
        // Copying to a mutable list and assigning it back gives the flow a new value, and the
        // newest product goes to index 0.
        val current = productsState.value.toMutableList()
        current.add(0, product)
        productsState.value = current
    }

    fun removeProduct(productId: String) {
        val current = productsState.value.filter { it.id != productId }
        productsState.value = current
        // Clears the selection if it pointed at the removed product, e.g. removing id "a" while
        // "a" is selected leaves selectedProduct null.
        if (selectedProductState.value?.id == productId) {
            selectedProductState.value = null
        }
    }

    fun updateDeliveries(deliveries: List<DigitalDelivery>) {
        deliveriesState.value = deliveries
    }

    fun updateSelectedDelivery(delivery: DigitalDelivery?) {
        selectedDeliveryState.value = delivery
    }

    fun addDelivery(delivery: DigitalDelivery) {
        val current = deliveriesState.value.toMutableList()
        current.add(0, delivery)
        deliveriesState.value = current
    }

    fun updateDeliveryDownloadCount(deliveryId: String, newCount: Int) {
        // Copies keep the base fields of the original record
        val current = deliveriesState.value.map { d ->
            if (d.id == deliveryId) d.copy(downloadCount = newCount).preserveBase(d) else d
        }
        deliveriesState.value = current
        // The selected delivery is held separately from the list, so it must be updated here too
        // or it would keep showing the old count.
        selectedDeliveryState.value?.let { sel ->
            if (sel.id == deliveryId) {
                selectedDeliveryState.value = sel.copy(downloadCount = newCount).preserveBase(sel)
            }
        }
    }

    fun clear() {
        productsState.value = emptyList()
        selectedProductState.value = null
        deliveriesState.value = emptyList()
        selectedDeliveryState.value = null
    }
}
