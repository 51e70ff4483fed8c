/*
 * Cart items in the shared "cart" table, grouped by businessId. Look-ups and deletes are narrowed
 * to one user and, optionally, to one store.
 */
package com.seldaro.storage.table.cart

import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.storage.table.InMemoryTable

class CartDatabaseTable : InMemoryTable<CartItem>("cart", { it.id }, { it.businessId }) {

    // An empty storeId matches every store. For example, user "u1" with storeId "" gets all of
    // u1's items in that business.
    fun retrieveForUserBusinessStore(userId: String, businessId: String, storeId: String, completion: (List<CartItem>) -> Unit) =
        completion(retrieveAll(businessId).filter { it.userId == userId && (storeId.isEmpty() || it.storeId == storeId) })

    fun deleteForUserBusinessStore(userId: String, businessId: String, storeId: String) =
        retrieveAll(businessId).filter { it.userId == userId && (storeId.isEmpty() || it.storeId == storeId) }.forEach { delete(it.id) }

    fun deleteForBusiness(businessId: String) = retrieveAll(businessId).forEach { delete(it.id) }

    suspend fun insertAllSuspend(items: List<CartItem>) = insert(items)
}
