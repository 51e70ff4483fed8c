/*
 * Product categories in the shared "product_category" table, with callback forms of insert,
 * per-business listing and look-up by id.
 */
package com.seldaro.storage.table.inventory.product_category

import com.seldaro.core.feature.productCategory.model.ProductCategory
import com.seldaro.storage.table.InMemoryTable

class ProductCategoryDatabaseTable :
    InMemoryTable<ProductCategory>("product_category", { it.id }, { it.businessId }) {

    fun insert(rows: List<ProductCategory>?, completion: () -> Unit) {
        insert(rows)
        completion()
    }

    fun retrieve(businessId: String, completion: (List<ProductCategory>) -> Unit) = retrieveAll(businessId, completion)

    // Looks up the id across every business and passes null when no row has it.
    fun find(id: String, completion: (ProductCategory?) -> Unit) = completion(retrieve(id))
}
