/*
 * Offer rows in the shared "offer" table. retrieve passes one business's offers to its callback
 * before returning.
 */
package com.seldaro.storage.table.inventory.offer

import com.seldaro.core.feature.inventory.offer.model.Offer
import com.seldaro.storage.table.InMemoryTable

class OfferDatabaseTable : InMemoryTable<Offer>("offer", { it.id }, { it.businessId }) {

    fun retrieve(businessId: String, completion: (List<Offer>) -> Unit) = retrieveAll(businessId, completion)
}
