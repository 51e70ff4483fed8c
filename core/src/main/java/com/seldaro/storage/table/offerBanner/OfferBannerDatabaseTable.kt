/*
 * Offer banners in the shared "offer_banner" table. retrieve passes the banners whose businessId
 * matches to the callback.
 */
package com.seldaro.storage.table.offerBanner

import com.seldaro.core.feature.offerBanner.model.OfferBanner
import com.seldaro.storage.table.InMemoryTable

class OfferBannerDatabaseTable : InMemoryTable<OfferBanner>("offer_banner", { it.id }, { it.businessId }) {
    fun retrieve(businessId: String, completion: (List<OfferBanner>) -> Unit) = retrieveAll(businessId, completion)
}
