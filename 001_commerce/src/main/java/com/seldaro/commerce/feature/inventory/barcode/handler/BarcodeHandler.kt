/*
 * Binds a DomainHandler to BarcodeViewModel, pulling its repository and the shared instance from
 * the global Koin container.
 */
package com.seldaro.commerce.feature.inventory.barcode.handler

import com.seldaro.commerce.feature.inventory.barcode.repository.BarcodeRepository
import com.seldaro.commerce.feature.inventory.barcode.viewModel.BarcodeViewModel
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class BarcodeHandler() : DomainHandler<BarcodeViewModel>() {
    /**
     * Resolved at construction, so Koin must already define BarcodeRepository.
     */
    val repository: BarcodeRepository = KoinPlatform.getKoin().get<BarcodeRepository>()

    companion object {
        fun shared(): BarcodeHandler = KoinPlatform.getKoin().get<BarcodeHandler>()
    }
}
