/*
 * Sub-categories in the shared "product_sub_category" table, grouped by their seller field rather
 * than a businessId.
 */
package com.seldaro.storage.table.inventory.product_sub_category

import com.seldaro.core.feature.productSubCategory.model.ProductSubCategory
import com.seldaro.storage.table.InMemoryTable

class ProductSubCategoryDatabaseTable :
    InMemoryTable<ProductSubCategory>("product_sub_category", { it.id }, { it.seller }) {

    fun insert(rows: List<ProductSubCategory>?, completion: () -> Unit) {
        insert(rows)
        completion()
    }

    // businessId is compared with each row's seller. find, below it, searches every business's
    // rows by category instead.
    fun retrieve(businessId: String, completion: (List<ProductSubCategory>) -> Unit) = retrieveAll(businessId, completion)

    /** The sub-categories of the category [categoryId]. */
    fun find(categoryId: String, completion: (List<ProductSubCategory>) -> Unit) =
        completion(allRows().filter { it.productCategoryId == categoryId })
}
