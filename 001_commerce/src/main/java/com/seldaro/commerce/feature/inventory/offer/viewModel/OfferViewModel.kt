/*
 * Manages a business's offers for the UI. It exposes the offer list and the selected offer from
 * OfferRepository, fills them from local storage and the network, and sends create, update and
 * delete requests through OfferNetwork. After a successful response, the in-memory list is
 * re-emitted through the repository and OfferDatabaseTable is brought in line with it. Network
 * callbacks start a new coroutine on scope before emitting. Create, update and delete bracket each
 * request with startLoading and stopLoading.
 */
package com.seldaro.commerce.feature.inventory.offer.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.feature.inventory.offer.network.OfferNetwork
import com.seldaro.commerce.feature.inventory.offer.repository.OfferRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.inventory.offer.model.Offer
import com.seldaro.core.feature.inventory.offer.network.CreateOfferRequest
import com.seldaro.core.feature.inventory.offer.network.DeleteOfferRequest
import com.seldaro.core.feature.inventory.offer.network.RetrieveOfferRequest
import com.seldaro.core.feature.inventory.offer.network.UpdateOfferRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.inventory.offer.OfferDatabaseTable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class OfferViewModel(
    private val repository: OfferRepository = SeldaroKoin.get(),
    val business: Business
    ) : AppViewModel() {

    /**
     * Each request reads the selected store id at the moment it is built, so changing the store
     * affects only later requests.
     */
    private val storeRepository: BusinessStoreRepository = SeldaroKoin.get()

    /**
     * Both flows read straight from the repository, so the list and selection live in the
     * repository rather than in this class.
     */
    val allData: StateFlow<List<Offer>>
    get() = repository.allBanners

    val mediaFile: StateFlow<Offer?>
    get() = repository.selectedBannerMediaFile

    /**
     * Matches either the server id or the string form of uniqueId. Returns an empty string when no
     * offer matches or its fileUrl is null, so callers cannot tell those cases apart.
     */
    fun find(featureObjectId: String) =
        allData.value.firstOrNull { it.id == featureObjectId || it.uniqueId.toString() == featureObjectId }?.fileUrl ?: ""


    fun loadMedia(id: String) {
        // When the requested offer is already loaded, it is emitted as the selected media file.
        // Otherwise it is retrieved by id.
        val banner = allData.value.firstOrNull { it.id == id || it.uniqueId.toString() == id }
        if (banner != null) {
            scope.launch {
                repository.emitSelectedBannerMediaFile(banner)
            }
        } else {
            // With an empty business id, retrieveFor returns at once, so nothing is emitted.
            retrieveFor(id)
        }
    }

    private fun retrieveFor(id: String, completion: (Offer) -> Unit = {}) {
        if (business.id.isEmpty()) return

        // The three-argument request asks for one offer, unlike the two-argument form used by
        // retrieve.
        val request = RetrieveOfferRequest(business.id, storeRepository.selectedStore.value.id, id)

        scope.launch {
            OfferNetwork.shared().retrieve(request) { response ->
                val payload = response?.payload
                if (!payload.isNullOrEmpty()) {
                    scope.launch {
                        // Only the first element of the payload is used; any other elements are
                        // ignored.
                        payload.first().let {
                            repository.emitSelectedBannerMediaFile(it)
                            completion(it)
                        }
                    }
                } else {
                    SeldaroLogger.e("OfferViewModel", "retrieveFor: null or empty payload")
                }
            }
        }
    }

    fun retrieve() {
        // Runs before the business id check, so cached rows for the id are emitted even when no
        // network request follows.
        loadFromStorage()

        if (business.id.isEmpty()) return
        val request = RetrieveOfferRequest(business.id, storeRepository.selectedStore.value.id)

        scope.launch {
            OfferNetwork.shared().retrieve(request) { response ->
                val payload = response?.payload
                if (!payload.isNullOrEmpty()) {
                    scope.launch {
                        // The network payload replaces the whole list, including anything
                        // loadFromStorage emitted earlier. The same rows are then written to the
                        // table for the next cached load.
                        repository.emitAllBannersState(payload)
                        OfferDatabaseTable().insert(payload)
                    }
                } else {
                    SeldaroLogger.e("OfferViewModel", "retrieve: null or empty payload")
                }
            }
        }
    }

    private fun loadFromStorage() {
        OfferDatabaseTable().retrieve(business.id) { data ->
            scope.launch {
                repository.emitAllBannersState(data)
            }
        }
    }

    fun create(
        name: String,
        offerAmount: String,
        minimumAmount: String,
        description: String,
        completion: (Boolean) -> Unit
    ) {
        val request = CreateOfferRequest(
            business.id, storeRepository.selectedStore.value.id,
            AuthHandler.shared().userId,
            name, offerAmount, minimumAmount, description
        )

        startLoading()
        scope.launch {
            OfferNetwork.shared().create(request) { response ->
                stopLoading()
                response?.payload?.let { payload ->
                    if (payload.id?.isNotEmpty() == true) {
                        scope.launch {
                            // Builds a copy of the current list with the new offer added at the
                            // end, for example 3 offers become 4.
                            val allOffer = mutableListOf<Offer>()
                            allOffer.addAll(repository.allBanners.value)
                            allOffer.add(payload)
                            repository.emitAllBannersState(allOffer)
                            OfferDatabaseTable().insert(payload)
                            completion(true)
                        }
                    } else {
                        SeldaroLogger.e("OfferViewModel", "create: null response or payload")
                        completion(false)
                    }
                } ?: run {
                    SeldaroLogger.e("OfferViewModel", "create: null response or payload")
                    completion(false)
                }
            }
        }
    }

    fun update(
        name: String,
        id: String,
        offerAmount: String,
        minimumAmount: String,
        description: String,
        completion: (Boolean) -> Unit
    ) {
        val request = UpdateOfferRequest(
            name, id, offerAmount, minimumAmount, description,
            business.id, storeRepository.selectedStore.value.id,
            AuthHandler.shared().userId
        )

        startLoading()
        scope.launch {
            OfferNetwork.shared().update(request) { response ->
                stopLoading()
                response?.payload?.let { payload ->
                    if (payload.id?.isNotEmpty() == true) {
                        scope.launch {
                            // Replaces only the entry whose id equals the payload's id. If no
                            // entry matches, the emitted list stays the same while the table still
                            // receives the payload.
                            val allOffer = repository.allBanners.value.map {
                                if (it.id == payload.id) payload else it
                            }
                            repository.emitAllBannersState(allOffer)
                            OfferDatabaseTable().insert(payload)
                            completion(true)
                        }
                    } else {
                        SeldaroLogger.e("OfferViewModel", "update: null response or payload")
                        completion(false)
                    }
                } ?: run {
                    SeldaroLogger.e("OfferViewModel", "update: null response or payload")
                    completion(false)
                }
            }
        }
    }

    fun deleteOffer(id: String, completion: () -> Unit) {
        val request = DeleteOfferRequest(id)

        startLoading()
        scope.launch {
            OfferNetwork.shared().delete(request) { response ->
                stopLoading()
                // Only the exact status string SUCCESS counts. Any other status, or a null
                // response, is logged, and completion is not called.
                if (response?.status == "SUCCESS") {
                    scope.launch {
                        // Removes every entry with the given id, both from the emitted list and,
                        // on the next line, from the table.
                        val updated = repository.allBanners.value.filter { it.id != id }
                        repository.emitAllBannersState(updated)
                        OfferDatabaseTable().delete(id)
                        completion()
                    }
                } else {
                    SeldaroLogger.e("OfferViewModel", "deleteOffer: null response or failed status")
                }
            }
        }
    }
}
