/*
 * Product rows in the shared "product" table. The callback-style look-ups each take one business's
 * rows and filter them by category, sub-category or text. Every callback runs on the calling
 * thread before the method returns.
 */
package com.seldaro.storage.table.inventory.product

import com.seldaro.core.feature.product.model.Product
import com.seldaro.storage.table.InMemoryTable

class ProductDatabaseTable : InMemoryTable<Product>("product", { it.id }, { it.businessId }) {

    // The callback runs after the rows are stored, and it still runs when rows is null and nothing
    // is stored.
    fun insert(rows: List<Product>?, completion: () -> Unit) {
        insert(rows)
        completion()
    }

    fun retrieve(businessId: String, completion: (List<Product>) -> Unit) = retrieveAll(businessId, completion)

    fun retrieve(businessId: String, categoryId: String, completion: (List<Product>) -> Unit) =
        completion(retrieveAll(businessId).filter { it.categoryId == categoryId })

    fun retrieveSubCategory(businessId: String, subCategoryId: String, completion: (List<Product>) -> Unit) =
        completion(retrieveAll(businessId).filter { it.subCategoryId == subCategoryId })

    /** The business's products whose name or description holds [query], ignoring case. */
    fun search(businessId: String, query: String, completion: (List<Product>) -> Unit) =
        completion(retrieveAll(businessId).filter {
            // A match in either field counts. For example, "tea" finds a product named "Green Tea"
            // or one whose description mentions tea.
            it.name.contains(query, ignoreCase = true) || it.description.contains(query, ignoreCase = true)
        })
}
