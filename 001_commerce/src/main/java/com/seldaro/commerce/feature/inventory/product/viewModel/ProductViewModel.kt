/*
 * Manages products for one business: it exposes product lists, search text, the edit and new
 * drafts and the selected banner product, all of which live in ProductRepository, plus a draft
 * price, pagination flags and an error message of its own. Reads usually show local
 * ProductDatabaseTable rows first, and each table callback re-enters the coroutine scope to emit
 * them. Network work is built here as request objects and handed, inside scope.launch, to suspend
 * helpers such as createNewProductRequest, updateProductFlow, runLoadProduct and runLoadMore.
 * Create, update, delete, blacklist and the first product load call startLoading before they
 * launch.
 */
package com.seldaro.commerce.feature.inventory.product.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.feature.inventory.product.handler.ProductHandler
import com.seldaro.commerce.feature.inventory.product.repository.ProductRepository
import com.seldaro.commerce.feature.inventory.productPrice.viewModel.ProductPriceViewModel
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.currency.model.Currency
import com.seldaro.core.feature.inventory.blacklist.network.CreateBlacklistRequest
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.feature.product.model.ProductPrice
import com.seldaro.core.feature.product.network.CreateProductPriceRequest
import com.seldaro.core.feature.product.network.DeleteProductRequest
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.feature.product.network.UpdateProductPriceRequest
import com.seldaro.core.feature.productCategory.model.ProductCategory
import com.seldaro.core.state.SeldaroSavedState
import com.seldaro.storage.table.inventory.product.ProductDatabaseTable

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.serializer

import org.koin.mp.KoinPlatform

/**
 * Feature ViewModel for product management.
 */
class ProductViewModel(
    val business: Business,
    savedState: SeldaroSavedState = SeldaroSavedState.inMemory()
) : AppViewModel(savedState)
{
    /**
     * Resolved from the Koin root scope while the object is being built, so Koin must already be
     * started before a ProductViewModel is created.
     */
    val repository: ProductRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    /**
     * Every request builder below reads selectedStore from this repository at call time, so each
     * request carries whichever store was selected when its method ran.
     */
    private val storeRepository: BusinessStoreRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()   // inject the repository here
    /**
     * A separate price view model. loadProduct and loadProductForBusiness ask it to load prices
     * for the same business id they load products for.
     */
    internal val priceViewModel: ProductPriceViewModel =
        ProductPriceViewModel()
    /**
     * Used only by performSearch, which calls its filterByName.
     */
    internal val handler: ProductHandler = ProductHandler.shared()

    /**
     * These getters keep no state of their own; each access reads the repository's flow, so
     * anything else holding the same repository sees the same values.
     */
    val searchQuery: StateFlow<String> get() = repository.searchQuery
    val allProducts: StateFlow<List<Product>> get() = repository.allProducts
    val products: StateFlow<List<Product>> get() = repository.products
    val newProduct: StateFlow<Product> get() = repository.newProduct
    val editProduct: StateFlow<Product> get() = repository.editProduct
    val productFormIndex: StateFlow<Int> get() = repository.productFormIndex
    val selectedBannerProduct: StateFlow<Product> get() = repository.selectedBannerProduct

    /**
     * Stored in saved state under the key "newProductPrice" so the draft price survives a state
     * restore. Each price and tax setter below replaces the whole value with a copy that changes
     * one field.
     */
    private val _newProductPrice = savedState.asMutableStateFlow("newProductPrice", ProductPrice.serializer(), initial = ProductPrice())
    val newProductPrice: StateFlow<ProductPrice> get() = _newProductPrice

    // ── Pagination state ──────────────────────────────────────────────────
    internal val _currentPage  = savedState.asMutableStateFlow("currentPage", Int.serializer(), initial = 0)
    /**
     * Starts at 0 and is kept in saved state. loadMore asks for the page after this value; for
     * example, 0 leads to a request for page 1.
     */
    val currentPage = _currentPage.asStateFlow()

    /**
     * Starts true, so the first loadMore call is allowed through its guard.
     */
    internal val _hasMorePages = savedState.asMutableStateFlow("hasMorePages", Boolean.serializer(), initial = true)
    val hasMorePages = _hasMorePages.asStateFlow()

    /**
     * Not kept in saved state, so after a restore it starts false again and cannot leave loadMore
     * blocked.
     */
    internal val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore = _isLoadingMore.asStateFlow()

    /**
     * Null means there is no error to show; clearError sets it back to null.
     */
    internal val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()


    fun clearError()
    {
        _error.value = null
    }

    fun setProductFormIndex(value: Int)
    {
        // The form index is kept in the repository, not in this view model.
        repository.setProductFormIndex(value)
    }

    override fun changeSearchQuery(value: String)
    {
        // The query is emitted in a coroutine, so performSearch gets the value passed in directly
        // instead of reading searchQuery back.
        scope.launch { repository.emitSearchQueryState(value) }
        performSearch(value)
    }

    /**
     * An empty query reloads the full list from storage. Any other query filters the in-memory
     * allProducts list and never touches storage or the network.
     */
    override fun performSearch(value: String)
    {
        if (value.isEmpty())
        {
            loadProductsFromStorage()
        }
        else
        {
            // Clears the visible list first, then emits the filtered result in a second launch.
            scope.launch { repository.emitProductsState(listOf()) }

            // 1. SEARCH LOGIC: Run the search and store the result in a local variable
            val result = handler.filterByName(allProducts.value, value)

            // 2. STATE EMISSION: Pass that single result to the emit function
            scope.launch { repository.emitProductsState(result) }
        }
    }

    fun setSelectedProduct(value: Product)
    {
        scope.launch { repository.emitSelectedBannerProductState(value) }
    }

    fun setEditProduct(value: Product?)
    {
        // A null argument is ignored and the current edit product stays as it is.
        if (value != null) repository.setEditProduct(value)
    }

    fun editProductName(value: String)
    {
        val current = repository.editProduct.value
        // copy builds a new Product with the new name, and preserveBase then receives the product
        // as it was before the edit.
        val updated = current.copy(name = value).preserveBase(current)
        repository.setEditProduct(updated)
    }

    fun editProductSalePrice(value: String)
    {
        // This changes the draft newProductPrice, not editProduct. Text that does not parse
        // becomes 0.0; for example, "12a" or "" gives a sale price of 0.0.
        _newProductPrice.value = _newProductPrice.value.copy(salePrice = Money.Companion.fromDouble(value.toDoubleOrNull() ?: 0.0))
    }

    fun setNewProduct(value: Product)
    {
        repository.setNewProduct(value)

    }

    fun setNewProductName(value: String)
    {
        // Reads the current draft from the repository, changes one field and writes the whole
        // product back. The description and category setters below work the same way.
        repository.setNewProduct(repository.newProduct.value.copy(name = value))
    }

    fun setNewProductDescription(value: String)
    {
        repository.setNewProduct(repository.newProduct.value.copy(description = value))
    }

    fun setNewProductCategory(value: ProductCategory)
    {
        // Only the category's id is stored on the draft.
        repository.setNewProduct(repository.newProduct.value.copy(categoryId = value.id))
    }

    fun setNewProductMrpPrice(value: String)
    {
        // Uses the same parse rule as the sale price: text that is not a number becomes
        // Money.fromDouble(0.0).
        _newProductPrice.value = _newProductPrice.value.copy(mrp = Money.Companion.fromDouble(value.toDoubleOrNull() ?: 0.0))
    }

    fun setNewProductCostPricePrice(value: String)
    {
        _newProductPrice.value = _newProductPrice.value.copy(costPrice = Money.Companion.fromDouble(value.toDoubleOrNull() ?: 0.0))
    }

    fun setNewProductfinalPricePrice(value: String)
    {
        _newProductPrice.value = _newProductPrice.value.copy(finalPrice = Money.Companion.fromDouble(value.toDoubleOrNull() ?: 0.0))
    }

    fun setNewProductSGST(value: String)
    {
        // Tax rates stay plain Double values and are not wrapped in Money; text that does not
        // parse gives 0.0.
        _newProductPrice.value = _newProductPrice.value.copy(sgst = value.toDoubleOrNull() ?: 0.0)
    }

    fun setNewProductCGST(value: String)
    {
        _newProductPrice.value = _newProductPrice.value.copy(cgst = value.toDoubleOrNull() ?: 0.0)
    }

    fun setNewProductIGST(value: String)
    {
        _newProductPrice.value = _newProductPrice.value.copy(igst = value.toDoubleOrNull() ?: 0.0)
    }

    fun setNewProductCESS(value: String)
    {
        _newProductPrice.value = _newProductPrice.value.copy(cess = value.toDoubleOrNull() ?: 0.0)
    }

    fun setNewProductVAT(value: String)
    {
        _newProductPrice.value = _newProductPrice.value.copy(vat = value.toDoubleOrNull() ?: 0.0)
    }

    fun setNewProductOtherTax(value: String)
    {
        _newProductPrice.value = _newProductPrice.value.copy(otherTax = value.toDoubleOrNull() ?: 0.0)
    }

    /**
     * Builds the price request from raw doubles and hands it, together with every product and
     * service field, to createNewProductRequest in a coroutine. callBack is passed through
     * unchanged for that helper to report success or failure.
     */
    fun createNewProduct(
        isProduct: Boolean, name: String, qty: Long, description: String, categoryId: String, subCategoryId: String, costPrice: Double, mrp: Double, discount: Double, price: Double, salePrice: Double, finalPrice: Double, cgst: Double, sgst: Double, igst: Double, currencyId: String, currencySymbol: String, currencyCode: String, taxIncluded: Int, totalTax: Double, manageInventory: Int = 0, productTypeEnum: String = "PRODUCT", serviceDurationMinutes: Int = 0, servicePricingModel: String = "", serviceCategory: String = "", requiresAppointment: Boolean = false, maxConcurrentBookings: Int = 1, advanceBookingDays: Int = 30, cancellationPolicy: String = "", cancellationHoursBefore: Int = 24, homeServiceAvailable: Boolean = false, serviceAreaRadiusKm: Double = 0.0, sku: String = "", barcode: String = "", tags: List<String> = emptyList(), brandId: String = "", hsn: String = "", callBack: (Boolean) -> Unit
    )
    {
        // Local values shadow the parameters of the same names: the six amounts are turned into
        // Money here, and the raw doubles are not used after this point.
        val costPrice = Money.Companion.fromDouble(costPrice)
        val priceValue = Money.Companion.fromDouble(price)
        val salePrice = Money.Companion.fromDouble(salePrice)
        val mrp = Money.Companion.fromDouble(mrp)
        val finalPrice = Money.Companion.fromDouble(finalPrice)
        val discount = Money.Companion.fromDouble(discount)

        val businessId = business.id
        // The creator id is read from AuthHandler when this method runs.
        val userId = AuthHandler.shared().getUserId()

        val priceRequest = ProductPrice(
            hsn = hsn,
            tax = totalTax,
            taxIncluded = taxIncluded,
            cgst = cgst,
            sgst = sgst,
            igst = igst,
            currencyId = currencyId,
            currencySymbol = currencySymbol,
            currencyCode = currencyCode,
            mrp = mrp,
            salePrice = salePrice,
            finalPrice = finalPrice,
            price = priceValue,
            costPrice = costPrice,
            businessId = businessId,
            createdBy = userId,
            discount = discount
        )

        // isProduct becomes the strings "Product" or "Service". This is separate from
        // productTypeEnum, which defaults to "PRODUCT" and is passed on as it is.
        val productType = if (isProduct) "Product" else "Service"
        val storeId = storeRepository.selectedStore.value.id
        // The price request is keyed by this view model's business.id.
        val priceReq = CreateProductPriceRequest(business.id, priceRequest)

        // Loading starts before the coroutine is launched, so the loading state is already set
        // when the request begins.
        startLoading()

        scope.launch {
            createNewProductRequest(
                priceReq, productType, storeId, categoryId, subCategoryId,
                name, qty, description, manageInventory, productTypeEnum, serviceDurationMinutes,
                servicePricingModel, serviceCategory, requiresAppointment, maxConcurrentBookings,
                advanceBookingDays, cancellationPolicy, cancellationHoursBefore, homeServiceAvailable,
                serviceAreaRadiusKm, sku, barcode, tags, brandId, hsn, callBack
            )
        }
    }

    /**
     * Mirrors createNewProduct, except the price is sent as an update request keyed by an existing
     * price id and the product id is passed on to updateProductFlow.
     */
    fun updateProduct(
        id: String, isProduct: Boolean, name: String, qty: Long, description: String, categoryId: String, subCategoryId: String, costPrice: Double, mrp: Double, discount: Double, price: Double, salePrice: Double, finalPrice: Double, cgst: Double, sgst: Double, igst: Double, currencyId: String, currencySymbol: String, currencyCode: String, taxIncluded: Int, totalTax: Double, manageInventory: Int = 0, productTypeEnum: String = "PRODUCT", serviceDurationMinutes: Int = 0, servicePricingModel: String = "", serviceCategory: String = "", requiresAppointment: Boolean = false, maxConcurrentBookings: Int = 1, advanceBookingDays: Int = 30, cancellationPolicy: String = "", cancellationHoursBefore: Int = 24, homeServiceAvailable: Boolean = false, serviceAreaRadiusKm: Double = 0.0, sku: String = "", barcode: String = "", tags: List<String> = emptyList(), brandId: String = "", hsn: String = "", callBack: (Boolean) -> Unit
    )
    {
        val productPrice = buildUpdateProductPrice(
            costPrice, price, salePrice, mrp, finalPrice, sgst, cgst, igst,
            discount, currencyId, currencySymbol, currencyCode, taxIncluded, totalTax, hsn
        )

        val productType = if (isProduct) "Product" else "Service"
        val storeId = storeRepository.selectedStore.value.id
        val updateRequest = buildUpdateProductPriceRequest(id, productPrice)

        startLoading()

        scope.launch {
            updateProductFlow(
                updateRequest, id, productType, storeId, categoryId, subCategoryId,
                name, qty, description, manageInventory, productTypeEnum, serviceDurationMinutes,
                servicePricingModel, serviceCategory, requiresAppointment, maxConcurrentBookings,
                advanceBookingDays, cancellationPolicy, cancellationHoursBefore, homeServiceAvailable,
                serviceAreaRadiusKm, sku, barcode, tags, brandId, hsn, callBack
            )
        }
    }

    /**
     * Applies the same conversion to Money and the same field mapping as createNewProduct, filling
     * in businessId and createdBy from the current business and user.
     */
    private fun buildUpdateProductPrice(
        costPrice: Double, price: Double, salePrice: Double, mrp: Double, finalPrice: Double, sgst: Double, cgst: Double, igst: Double, discount: Double, currencyId: String, currencySymbol: String, currencyCode: String, taxIncluded: Int, totalTax: Double, hsn: String
    ): ProductPrice
    {
        val costPrice = Money.Companion.fromDouble(costPrice)
        val priceValue = Money.Companion.fromDouble(price)
        val salePrice = Money.Companion.fromDouble(salePrice)
        val mrp = Money.Companion.fromDouble(mrp)
        val finalPrice = Money.Companion.fromDouble(finalPrice)
        val discount = Money.Companion.fromDouble(discount)
        val businessId = business.id
        val userId = AuthHandler.shared().getUserId()

        return ProductPrice(
            hsn = hsn,
            tax = totalTax,
            taxIncluded = taxIncluded,
            cgst = cgst,
            sgst = sgst,
            igst = igst,
            currencyId = currencyId,
            currencySymbol = currencySymbol,
            currencyCode = currencyCode,
            mrp = mrp,
            salePrice = salePrice,
            finalPrice = finalPrice,
            price = priceValue,
            costPrice = costPrice,
            businessId = businessId,
            createdBy = userId,
            discount = discount
        )
    }

    /**
     * The product is looked up by id in allProducts. Its productPriceId is used when it is not
     * empty; otherwise the id of the newly built ProductPrice is used. For example, a product that
     * is missing from the list, or whose productPriceId is "", falls back to productPrice.id.
     */
    private fun buildUpdateProductPriceRequest(productDocId: String, productPrice: ProductPrice): UpdateProductPriceRequest
    {
        val product = allProducts.value.firstOrNull { it.id == productDocId }
        val existingPriceId = product?.productPriceId?.takeIf { it.isNotEmpty() } ?: productPrice.id

        // The currency is rebuilt from symbol and code, and its id is set after construction with
        // also.
        return UpdateProductPriceRequest(
            priceId = existingPriceId, businessId = business.id, hsn = productPrice.hsn, taxIncluded = productPrice.taxIncluded, sgst = productPrice.sgst, cgst = productPrice.cgst, igst = productPrice.igst, discount = productPrice.discount, mrp = productPrice.mrp, salePrice = productPrice.salePrice, price = productPrice.price, costPrice = productPrice.costPrice, finalPrice = productPrice.finalPrice, tax = productPrice.tax, currency = Currency(
                    symbol = productPrice.currencySymbol, code = productPrice.currencyCode
                ).also { it.id = productPrice.currencyId }
        )
    }

    /**
     * Shows stored rows first, starts loading prices, then fetches from the network for the
     * selected store. Loading is shown only when the visible list is empty at the moment of the
     * check, so a list that already has rows stays visible without a spinner.
     */
    fun loadProduct()
    {
        loadProductsFromStorage()
        priceViewModel.loadPricesForBusiness(business.id)
        val storeId = storeRepository.selectedStore.value.id
        // No page number or size is given here. loadMore, by contrast, passes them explicitly.
        val request = RetrieveProductRequest(business.id, storeId, "")
        if (products.value.isEmpty()) startLoading()
        scope.launch { runLoadProduct(request) }
    }

    /**
     * Same sequence as loadProduct, but for the given business id. onSettled is passed on to
     * retrieveProductsForBusiness.
     */
    fun loadProductForBusiness(id: String, onSettled: (() -> Unit)? = null)
    {
        loadProductsForBusinessFromStorage(id)
        priceViewModel.loadPricesForBusiness(id)
        val storeId = storeRepository.selectedStore.value.id
        val request = RetrieveProductRequest(id, storeId, "")
        if (products.value.isEmpty()) startLoading()
        scope.launch { retrieveProductsForBusiness(request, id, onSettled) }
    }

    fun loadMore()
    {
        // Returns early when no pages remain or a page is already being fetched.
        if (!_hasMorePages.value || _isLoadingMore.value) return
        // The flag is set before the launch, so a second call made straight away is turned back by
        // the guard above.
        _isLoadingMore.value = true
        val nextPage = _currentPage.value + 1
        val storeId = storeRepository.selectedStore.value.id
        // Asks for 50 items per page; for example, when currentPage is 2, this requests page 3
        // with 50 items.
        val request = RetrieveProductRequest(business.id, storeId, "", nextPage, 50)
        scope.launch { runLoadMore(request, nextPage) }
    }

    fun searchProductsForBusiness(id: String, query: String)
    {
        // Searches only the local table for the given business id. Results are emitted on the view
        // model's scope.
        ProductDatabaseTable().search(id, query) { products ->
            scope.launch { emitSearchProductsForBusiness(products) }
        }
    }

    internal fun loadProductsFromStorage()
    {
        // The table answers through a callback, so emitting the results goes back through
        // scope.launch.
        ProductDatabaseTable().retrieve(business.id) { products ->
            scope.launch { emitProductsFromStorage(products) }
        }
    }

    internal fun loadProductsForBusinessFromStorage(businessId: String)
    {
        ProductDatabaseTable().retrieve(businessId) { products ->
            scope.launch { emitProductsForBusinessFromStorage(products) }
        }
    }

    fun loadProductForCategory(id: String, categoryId: String?)
    {
        // A null categoryId only clears both lists. Otherwise both lists are cleared before the
        // table read, so rows from the previous category are not shown while the new ones load.
        if (categoryId != null)
        {
            scope.launch { repository.emitAllProductsState(listOf()); repository.emitProductsState(listOf()) }
            ProductDatabaseTable().retrieve(id, categoryId) { result: List<Product> ->
                scope.launch { emitProductsForCategory(result, categoryId) }
            }
        }
        else
        {
            scope.launch { repository.emitAllProductsState(ArrayList<Product>()); repository.emitProductsState(ArrayList<Product>()) }
        }
    }

    fun loadProductForSubCategory(id: String, subcategoryId: String?)
    {
        if (subcategoryId != null)
        {
            // Unlike the category path, the current lists are not cleared before this read. Only
            // the null case empties them.
            ProductDatabaseTable().retrieveSubCategory(id, subcategoryId) { result: List<Product> ->
                scope.launch { emitProductsForSubCategory(result) }
            }
        }
        else
        {
            scope.launch { repository.emitAllProductsState(ArrayList<Product>()); repository.emitProductsState(ArrayList<Product>()) }
        }
    }

    fun deleteProduct(product: Product, callBack: (Boolean) -> Unit)
    {
        // Only the product id goes into the request. The whole product and callBack are passed on
        // to runDeleteProduct.
        val request = DeleteProductRequest(product.id)
        startLoading()
        scope.launch { runDeleteProduct(request, callBack, product) }
    }

    fun blacklistProduct(product: Product, callBack: (Boolean) -> Unit)
    {
        // The blacklist entry pairs this view model's business id with the product id.
        val request = CreateBlacklistRequest(business.id, product.id)
        startLoading()
        scope.launch { blacklistProductRequest(request, callBack, product) }
    }
}
