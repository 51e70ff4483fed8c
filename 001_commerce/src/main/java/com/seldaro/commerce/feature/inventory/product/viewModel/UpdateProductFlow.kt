/*
 * Updates a product on the server in two steps: it first sends the price update, and only if a
 * price comes back does it build and send the product update. The product request points at the
 * returned price's id. On success the returned product is stored locally and emitted from the view
 * model. Loading is stopped and callBack reports true or false on each path.
 */
package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.commerce.feature.inventory.product.network.ProductNetwork
import com.seldaro.commerce.feature.inventory.productPrice.network.ProductPriceNetwork
import com.seldaro.commerce.feature.inventory.productPrice.repository.ProductPriceRepository
import com.seldaro.core.feature.product.model.ProductPrice
import com.seldaro.core.feature.product.network.UpdateProductPriceRequest
import com.seldaro.core.feature.product.network.UpdateProductRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.inventory.product.ProductDatabaseTable

import kotlin.time.Clock

import kotlinx.coroutines.launch

/**
 * updateProduct — two-step:
 *  Step 1: Update ProductPrice on server
 *  Step 2: Update Product on server
 */
suspend fun ProductViewModel.updateProductFlow(
    updatePriceRequest: UpdateProductPriceRequest,
    id: String,
    productType: String,
    storeId:String,
    categoryId: String,
    subCategoryId: String,
    name: String,
    qty: Long,
    description: String,
    manageInventory: Int,
    productTypeEnum: String,
    serviceDurationMinutes: Int,
    servicePricingModel: String,
    serviceCategory: String,
    requiresAppointment: Boolean,
    maxConcurrentBookings: Int,
    advanceBookingDays: Int,
    cancellationPolicy: String,
    cancellationHoursBefore: Int,
    homeServiceAvailable: Boolean,
    serviceAreaRadiusKm: Double,
    sku: String,
    barcode: String,
    tags: List<String>,
    brandId: String,
    hsn: String,
    callBack: (Boolean) -> Unit
) {
    // ── Step 1: Update ProductPrice ───────────────────────────────────────
    var updatedPrice: ProductPrice? = null
    // The callback only records the result. The check below reads updatedPrice right after this
    // call returns, so it sees a price only if the callback ran before update returned.
    ProductPriceNetwork.shared().update(updatePriceRequest) { price ->
        updatedPrice = price
    }

    // On a missing price, the product step is skipped entirely. Loading is stopped and the caller
    // gets false.
    if (updatedPrice == null) {
        SeldaroLogger.e("ProductViewModel", "updateProduct: ProductPrice update failed")
        stopLoading()
        callBack(false)
        return
    }

    // A var captured and changed inside a lambda cannot be smart-cast, so the value is read again
    // here as a non-null local.
    val price = updatedPrice ?: return
    ProductPriceRepository.shared().addOrUpdate(price)

    // ── Step 2: Update Product ────────────────────────────────────────────
    val request = UpdateProductRequest(
        id = id,
        createdOn = Clock.System.now().epochSeconds,
        type = productType,
        createdBy = AuthHandler.shared().userId,
        businessId = business.id,
        storeId = storeId,
        categoryId = categoryId,
        subCategoryId = subCategoryId,
        name = name,
        qty = qty,
        description = description,
        manageInventory = manageInventory,
        priceId = price.id,
        productType = productTypeEnum,
        serviceDurationMinutes = serviceDurationMinutes,
        servicePricingModel = servicePricingModel,
        serviceCategory = serviceCategory,
        requiresAppointment = requiresAppointment,
        maxConcurrentBookings = maxConcurrentBookings,
        advanceBookingDays = advanceBookingDays,
        cancellationPolicy = cancellationPolicy,
        cancellationHoursBefore = cancellationHoursBefore,
        homeServiceAvailable = homeServiceAvailable,
        serviceAreaRadiusKm = serviceAreaRadiusKm,
        sku = sku,
        barcode = barcode,
        tags = tags,
        brandId = brandId,
        hsn = hsn
    )

    // At this point the new price is already saved locally, so a failed product update still
    // leaves that price stored. stopLoading runs first, on both outcomes.
    ProductNetwork.shared().update(request) { response ->
        this@updateProductFlow.stopLoading()
        // Success needs a non-null product with a non-empty id. A product with an id of "" is
        // treated as a failure.
        if (response?.payload?.product != null && response?.payload?.product?.id?.isNotEmpty() == true) {
            // return@update leaves only this lambda, not updateProductFlow.
            val product = response.payload?.product ?: return@update
            ProductDatabaseTable().insert(product)
            // Emission is launched separately, so callBack(true) can run before the updated
            // product has been emitted.
            scope.launch { emitUpdatedProduct(product) }
            callBack(true)
        } else {
            SeldaroLogger.e("ProductViewModel", "updateProduct: null response or payload")
            callBack(false)
        }
    }
}
