/*
 * Holds product inventory screen state as pairs of flows: each private MutableStateFlow is written
 * only through this class (edit state also within the module) and is exposed read-only as a
 * StateFlow for collectors. Suspend emitters serve callers already inside a coroutine, while the
 * setters and clear assign value directly. clear puts every flow back to the value it started
 * with.
 */
package com.seldaro.commerce.feature.inventory.product.repository

import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.feature.product.model.ProductBarcode
import com.seldaro.core.feature.product.model.ProductStock
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ProductRepository {

    /**
     * SupervisorJob keeps one failed child from cancelling its siblings, and uncaught exceptions
     * go to the logging handler tagged with the class name.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
                SeldaroScope.loggingExceptionHandler("ProductRepository")
    )

    private val _searchQueryState = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQueryState

    private val _newProductState = MutableStateFlow(Product())
    val newProduct: StateFlow<Product> = _newProductState

    private val _productFormIndexState = MutableStateFlow(0)
    val productFormIndex: StateFlow<Int> = _productFormIndexState

    /**
     * Being internal, this flow can be written directly by other code in the module, not only
     * through setEditProduct or the emitter.
     */
    internal val _editProductState = MutableStateFlow(Product())
    val editProduct: StateFlow<Product> = _editProductState

    private val _allProductsState = MutableStateFlow<List<Product>>(arrayListOf())
    val allProducts: StateFlow<List<Product>> = _allProductsState

    private val _productsState = MutableStateFlow<List<Product>>(arrayListOf())
    val products: StateFlow<List<Product>> = _productsState

    private val _selectedBannerProductState = MutableStateFlow(Product())
    val selectedBannerProduct: StateFlow<Product> = _selectedBannerProductState

    /**
     * StateFlow drops a value equal to the current one, so a changed list must be a new instance
     * for collectors to be notified; mutating the held ArrayList in place and setting it again
     * emits nothing.
     */
    private val _productStockLiveData = MutableStateFlow<ArrayList<ProductStock>>(arrayListOf())
    val productStock: StateFlow<ArrayList<ProductStock>> = _productStockLiveData

    private val _productBarcodeLiveData = MutableStateFlow<ArrayList<ProductBarcode>>(arrayListOf())
    val productBarcode: StateFlow<ArrayList<ProductBarcode>> = _productBarcodeLiveData

    /**
     * Suspend emitters — for use inside existing coroutines.
     */
    internal suspend fun emitSearchQueryState(value: String) = _searchQueryState.emit(value)
    /**
     * Emitting to a MutableStateFlow does not suspend, so these behave like assigning value, just
     * callable from suspend code.
     */
    internal suspend fun emitNewProductState(value: Product) = _newProductState.emit(value)
    internal suspend fun emitEditProductState(value: Product) = _editProductState.emit(value)
    internal suspend fun emitAllProductsState(value: List<Product>) = _allProductsState.emit(value)
    internal suspend fun emitProductsState(value: List<Product>) = _productsState.emit(value)
    internal suspend fun emitSelectedBannerProductState(value: Product) =
        _selectedBannerProductState.emit(value)

    internal suspend fun emitProductBarcodeLiveData(value: ArrayList<ProductBarcode>) =
        _productBarcodeLiveData.emit(value)

    /**
     * Launch helpers — for use from non-suspend functions.
     */
    fun setProductFormIndex(value: Int) {
        // The value is written before this returns, so successive calls keep their order.
        _productFormIndexState.value = value
    }

    fun setEditProduct(value: Product?) {
        // A null product resets the edit state to an empty product
        _editProductState.value = value ?: Product()
    }

    fun setNewProduct(value: Product) {
        _newProductState.value = value
    }

    /**
     * Writes synchronously, like the setters.
     */
    fun clear() {
        // Each reset is a separate write, so a collector combining several of these flows can
        // briefly see some cleared and some not.
        _searchQueryState.value = ""
        _allProductsState.value = emptyList()
        _productsState.value = emptyList()
        _selectedBannerProductState.value = Product()
        _newProductState.value = Product()
        _editProductState.value = Product()
        _productStockLiveData.value = arrayListOf()
        _productBarcodeLiveData.value = arrayListOf()
        // Zero matches the starting value of the form index.
        _productFormIndexState.value = 0
    }
}
