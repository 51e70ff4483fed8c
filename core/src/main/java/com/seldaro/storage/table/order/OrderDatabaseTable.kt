/*
 * Orders in the shared "order" table, listed per business or per user.
 */
package com.seldaro.storage.table.order

import com.seldaro.core.feature.order.model.Order
import com.seldaro.storage.table.InMemoryTable

class OrderDatabaseTable : InMemoryTable<Order>("order", { it.id }, { it.businessId }) {

    fun retrieve(businessId: String, completion: (List<Order>) -> Unit) = retrieveAll(businessId, completion)

    // Filters every business's orders by userId, so one user's orders from several businesses come
    // back together.
    fun retrieveForUser(userId: String, completion: (List<Order>) -> Unit) =
        completion(retrieveAll().filter { it.userId == userId })
}
