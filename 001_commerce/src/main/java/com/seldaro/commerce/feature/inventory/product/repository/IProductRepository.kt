package com.seldaro.commerce.feature.inventory.product.repository

import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.feature.product.model.ProductBarcode
import com.seldaro.core.feature.product.model.ProductStock
import java.util.ArrayList
import kotlinx.coroutines.flow.StateFlow

/**
 * State is exposed as read-only StateFlows and changes only through the emit and set methods.
 */
interface IProductRepository {

    /**
     * The emit method takes a non-null String, so null cannot be set through this interface.
     */
    val searchQuery: StateFlow<String?>

    // Product Form Index
    val productFormIndex: StateFlow<Int>
    
    // New Product State Management
    val newProduct: StateFlow<Product?>

    // Edit Product State Management
    val editProduct: StateFlow<Product?>

    // All Products State Management
    val allProducts: StateFlow<List<Product?>>

    // Products State Management
    val products: StateFlow<List<Product?>>

    // Selected Banner Product State Management
    val selectedBannerProduct: StateFlow<Product?>

    // Product Stock State Management
    val productStock: StateFlow<ArrayList<ProductStock>?>

    // Product Barcode State Management
    val productBarcode: StateFlow<ArrayList<ProductBarcode>?>
    
    suspend fun emitSearchQueryState(value: String)

    suspend fun emitNewProductState(value: Product)

    suspend fun emitEditProductState(value: Product)

    /**
     * Entries in the product lists may be null, so consumers must handle null items.
     */
    suspend fun emitAllProductsState(value: List<Product?>)

    suspend fun emitProductsState(value: List<Product?>)

    suspend fun emitSelectedBannerProductState(value: Product)

    suspend fun emitProductBarcodeLiveData(value: ArrayList<ProductBarcode>)

    /**
    * Sets the current step in the product form.
    * @param value The index of the selected product form step.
    **/
    fun setProductFormIndex(value: Int)

    /**
     * Only this setter accepts null, which clears the product being edited.
     */
    fun setEditProduct(value: Product?)

    fun setNewProduct(value: Product)
}
