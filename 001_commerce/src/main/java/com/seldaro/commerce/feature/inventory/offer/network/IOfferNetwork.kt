/*
 * Declares the offer operations retrieve, create, update and delete. Each suspends, takes its own
 * request type and passes a nullable response of the matching type to onResult instead of
 * returning it.
 */
package com.seldaro.commerce.feature.inventory.offer.network

import com.seldaro.core.feature.inventory.offer.network.CreateOfferRequest
import com.seldaro.core.feature.inventory.offer.network.CreateOfferResponse
import com.seldaro.core.feature.inventory.offer.network.DeleteOfferRequest
import com.seldaro.core.feature.inventory.offer.network.DeleteOfferResponse
import com.seldaro.core.feature.inventory.offer.network.RetrieveOfferRequest
import com.seldaro.core.feature.inventory.offer.network.RetrieveOfferResponse
import com.seldaro.core.feature.inventory.offer.network.UpdateOfferRequest
import com.seldaro.core.feature.inventory.offer.network.UpdateOfferResponse

interface IOfferNetwork {

    /**
     * Callers must handle a null response inside the callback, since nothing is returned.
     */
    suspend fun retrieve(request: RetrieveOfferRequest, onResult: (RetrieveOfferResponse?) -> Unit)

    suspend fun create(request: CreateOfferRequest, onResult: (CreateOfferResponse?) -> Unit)

    suspend fun update(request: UpdateOfferRequest, onResult: (UpdateOfferResponse?) -> Unit)

    suspend fun delete(request: DeleteOfferRequest, onResult: (DeleteOfferResponse?) -> Unit)
}
