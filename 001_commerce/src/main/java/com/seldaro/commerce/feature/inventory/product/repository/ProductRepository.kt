package com.seldaro.commerce.feature.inventory.product.repository

import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.feature.product.model.ProductBarcode
import com.seldaro.core.feature.product.model.ProductStock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Holds product screen state. Public flows are read-only; writes go through the internal emit
 * functions or the setters below.
 */
class ProductRepository {
    /**
     * Setters launch here and return at once. On Dispatchers.Default, two quick calls are not
     * guaranteed to land in call order. SupervisorJob keeps one failed launch from cancelling the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _searchQueryState: MutableStateFlow<String> = MutableStateFlow("")
    /**
     * StateFlow drops a value equal to the current one, so re-emitting an equal Product or list
     * does not notify collectors.
     */
    val searchQuery = _searchQueryState as StateFlow<String>
    internal suspend fun emitSearchQueryState(value: String) = _searchQueryState.emit(value)

    private val _newProductState: MutableStateFlow<Product> = MutableStateFlow(Product())
    val newProduct = _newProductState as StateFlow<Product>
    internal suspend fun emitNewProductState(value: Product) = _newProductState.emit(value)

    private val _productFormIndexState: MutableStateFlow<Int> = MutableStateFlow(0)
    val productFormIndex = _productFormIndexState as StateFlow<Int>

    private val _editProductState: MutableStateFlow<Product> = MutableStateFlow(Product())
    val editProduct = _editProductState as StateFlow<Product>
    internal suspend fun emitEditProductState(value: Product) = _editProductState.emit(value)

    private val _allProductsState: MutableStateFlow<List<Product>> = MutableStateFlow(arrayListOf())
    val allProducts = _allProductsState as StateFlow<List<Product>>
    internal suspend fun emitAllProductsState(value: List<Product>) = _allProductsState.emit(value)

    private val _productsState: MutableStateFlow<List<Product>> = MutableStateFlow(arrayListOf())
    val products = _productsState as StateFlow<List<Product>>
    internal suspend fun emitProductsState(value: List<Product>) = _productsState.emit(value)

    private val _selectedBannerProductState: MutableStateFlow<Product> = MutableStateFlow(Product())
    val selectedBannerProduct = _selectedBannerProductState as StateFlow<Product>
    internal suspend fun emitSelectedBannerProductState(value: Product) =
        _selectedBannerProductState.emit(value)

    private val _productStockLiveData: MutableStateFlow<ArrayList<ProductStock>> =
        MutableStateFlow(arrayListOf())
    val productStock = _productStockLiveData as StateFlow<ArrayList<ProductStock>>

    private val _productBarcodeLiveData: MutableStateFlow<ArrayList<ProductBarcode>> =
        MutableStateFlow(
            arrayListOf()
        )
    val productBarcode = _productBarcodeLiveData as StateFlow<ArrayList<ProductBarcode>>
    internal suspend fun emitProductBarcodeLiveData(value: ArrayList<ProductBarcode>) =
        _productBarcodeLiveData.emit(value)


    fun setProductFormIndex(value: Int) {
        scope.launch { _productFormIndexState.emit(value) }
    }

    /**
     * A null value is ignored, so the previous edit product stays.
     */
    fun setEditProduct(value: Product?) {
        scope.launch {
            if (value != null) {
                _editProductState.emit(value)
            }
        }
    }

    fun setNewProduct(value: Product) {
        scope.launch { _newProductState.emit(value) }
    }

    /**
     * Writes synchronously and restores the initial defaults. A setter launched just before can
     * still overwrite a field after this returns.
     */
    fun clear() {
        _searchQueryState.value = ""
        _allProductsState.value = emptyList()
        _productsState.value = emptyList()
        _selectedBannerProductState.value = Product()
        _newProductState.value = Product()
        _editProductState.value = Product()
        _productStockLiveData.value = arrayListOf()
        _productBarcodeLiveData.value = arrayListOf()
        _productFormIndexState.value = 0
    }
}
