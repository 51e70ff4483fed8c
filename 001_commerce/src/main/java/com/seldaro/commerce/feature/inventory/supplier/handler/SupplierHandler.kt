/*
 * Supplies the supplier feature's handler, which takes its repository from the global Koin
 * container at construction; shared looks up the registered handler instance.
 */
package com.seldaro.commerce.feature.inventory.supplier.handler

import com.seldaro.commerce.feature.inventory.supplier.repository.SupplierRepository
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

internal class SupplierHandler : DomainHandler<Any>() {

    val repository: SupplierRepository = KoinPlatform.getKoin().get<SupplierRepository>()

    companion object {
        fun shared(): SupplierHandler = KoinPlatform.getKoin().get<SupplierHandler>()
    }
}
