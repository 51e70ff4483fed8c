/*
 * Loads a business's prices by calling ProductPriceNetwork.retrieve on the view model's scope and
 * hands the returned list to the repository, whose allPrices flow the view model re-exposes.
 */
package com.seldaro.commerce.feature.inventory.productPrice.viewModel

import com.seldaro.commerce.feature.inventory.productPrice.network.ProductPriceNetwork
import com.seldaro.commerce.feature.inventory.productPrice.repository.ProductPriceRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.product.model.ProductPrice
import com.seldaro.core.feature.product.network.RetrieveProductPriceRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The product prices of a business, loaded from the backend into [ProductPriceRepository]. */
class ProductPriceViewModel : AppViewModel() {

    val repository: ProductPriceRepository = ProductPriceRepository.shared()

    /**
     * The getter reads the repository's flow on each access, so collectors observe whatever addAll
     * puts there.
     */
    val allPrices: StateFlow<List<ProductPrice>> get() = repository.allPrices

    /**
     * Returns at once; a null list is only logged and leaves the repository unchanged, while a
     * non-null list goes to addAll.
     */
    fun loadPricesForBusiness(businessId: String) {
        scope.launch {
            ProductPriceNetwork.shared().retrieve(RetrieveProductPriceRequest(businessId)) { prices ->
                if (prices == null) SeldaroLogger.e("ProductPriceViewModel", "loadPricesForBusiness: null response")
                else repository.addAll(prices)
            }
        }
    }
}
