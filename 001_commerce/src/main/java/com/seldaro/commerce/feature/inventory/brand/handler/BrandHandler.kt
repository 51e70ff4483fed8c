package com.seldaro.commerce.feature.inventory.brand.handler

import com.seldaro.commerce.feature.inventory.brand.repository.BrandRepository
import com.seldaro.commerce.feature.inventory.brand.viewmodel.BrandViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.handler.DomainHandler

class BrandHandler : DomainHandler<BrandViewModel>() {
    /**
     * Resolved once at construction, so BrandRepository must be registered in SeldaroKoin before a
     * BrandHandler is created.
     */
    val repository: BrandRepository = SeldaroKoin.get<BrandRepository>()

    companion object {
        fun shared(): BrandHandler {
            return SeldaroKoin.get<BrandHandler>()
        }
    }
}
