/*
 * Gives access to the bundle handler and its repository, both resolved from SeldaroKoin, plus an
 * optional callback for passing a newly created ProductBundle on.
 */
package com.seldaro.commerce.feature.bundle.handler

import com.seldaro.commerce.feature.bundle.repository.ProductBundleRepository
import com.seldaro.commerce.feature.bundle.viewModel.ProductBundleViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.bundle.model.ProductBundle
import com.seldaro.core.handler.DomainHandler

class ProductBundleHandler : DomainHandler<ProductBundleViewModel>() {
    companion object {
        fun shared(): ProductBundleHandler {
            return SeldaroKoin.get<ProductBundleHandler>()
        }
    }

    /**
     * Resolved once at construction, so later calls reuse this instance.
     */
    val repository: ProductBundleRepository =
        SeldaroKoin.get<ProductBundleRepository>()

    var onCreateNew: ((ProductBundle)->Unit)? = null
}
