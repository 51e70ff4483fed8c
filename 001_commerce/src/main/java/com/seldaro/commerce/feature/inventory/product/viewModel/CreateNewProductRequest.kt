/*
 * Creates a product in two remote steps: first a product price, which is saved to the local price
 * repository, then the product itself, whose request points at that price's id. A successful
 * product response is inserted into the local database table and put at the front of the
 * repository's product lists. A failure at either step stops loading and reports false through the
 * callback.
 */
package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.commerce.feature.inventory.product.network.ProductNetwork
import com.seldaro.commerce.feature.inventory.productPrice.network.ProductPriceNetwork
import com.seldaro.commerce.feature.inventory.productPrice.repository.ProductPriceRepository
import com.seldaro.core.feature.product.model.ProductPrice
import com.seldaro.core.feature.product.network.CreateProductPriceRequest
import com.seldaro.core.feature.product.network.CreateProductRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.inventory.product.ProductDatabaseTable
import kotlin.time.Clock
import kotlinx.coroutines.launch

suspend fun ProductViewModel.createNewProductRequest(
    createPriceRequest: CreateProductPriceRequest,
    productType: String,
    storeId: String,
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
    var productPrice: ProductPrice? = null

    // The callback stores the result in productPrice. The null check below sees only a value set
    // by the time create returns, and a null there ends the whole request with false.
    ProductPriceNetwork.shared().create(createPriceRequest) {
        productPrice = it
    }

    if (productPrice == null) {
        SeldaroLogger.e("ProductViewModel", "createNewProduct: ${"ProductPrice creation failed"}")
        stopLoading()
        callBack(false)
        return
    }
    // Persist price locally
    if (productPrice != null) {
        ProductPriceRepository.shared().addOrUpdate(productPrice!!)
    }

    // productId is the current time as whole seconds since the Unix epoch, with the fraction
    // dropped (100.9 s gives 100). vendorId and businessId come from the signed-in user and from
    // this view model.
    val request = CreateProductRequest(
        productId = Clock.System.now().epochSeconds,
        productType = productType,
        vendorId = AuthHandler.shared().userId,
        businessId = business.id,
        storeId = storeId,
        categoryId = categoryId,
        subcategoryId = subCategoryId,
        productName = name,
        minOrderQuantity = qty,
        productDescription = description,
        inventoryQuantityManageSystem = manageInventory,
        productPriceId = productPrice!!.id,
        productTypeEnum = productTypeEnum,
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
        hsnTaxCode = hsn
    )


    ProductNetwork.shared().create(request) {
        stopLoading()
        // A null response, a null payload or a null productId all turn into a null string here,
        // which counts as failure.
        if (it?.payload?.productId?.toString().isNullOrEmpty()) {
            SeldaroLogger.e("ProductViewModel", "createNewProduct: ${"null response or payload"}")
            callBack(false)
        } else {

            ProductDatabaseTable().insert(it?.payload)
            // The payload cannot be null at this point because its productId was just read, so
            // callBack is not skipped.
            val product = it?.payload ?: return@create
            scope.launch {
                val updatedList = repository.allProducts.value.toMutableList()

                updatedList.add(0, product)

                // Emit the updated list to the repository state
                repository.emitAllProductsState(updatedList)
                // The visible list is set to the full updated list rather than to a filtered copy.
                repository.emitProductsState(updatedList)

                repository.emitNewProductState(product)
            }

            // The emissions were only launched, so they may still be pending when true is
            // reported.
            callBack(true)
        }
    }
}
