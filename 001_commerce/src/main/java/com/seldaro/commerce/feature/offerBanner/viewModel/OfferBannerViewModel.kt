/*
 * Serves the offer banners of one business to the UI through a shared repository whose StateFlows
 * hold the banner list and one selected banner. retrieve first replays stored banners from the
 * database table, then asks the network for all banners, emits them and writes them to storage.
 * loadMedia picks the selected banner from the loaded list or fetches it by id. All emissions run
 * in the view model's scope.
 */
package com.seldaro.commerce.feature.offerBanner.viewModel

import com.seldaro.commerce.feature.offerBanner.network.OfferBannerNetwork
import com.seldaro.commerce.feature.offerBanner.repository.OfferBannerRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.offerBanner.model.OfferBanner
import com.seldaro.core.feature.offerBanner.network.OfferBannerRetrieveRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.offerBanner.OfferBannerDatabaseTable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class OfferBannerViewModel(
    private val repository: OfferBannerRepository = KoinPlatform.getKoin().get(),
    val business: Business
    ) : AppViewModel() {
    val allData: StateFlow<List<OfferBanner>>
        get() = repository.allBanners

    val mediaFile: StateFlow<OfferBanner?>
        get() = repository.selectedBannerMediaFile

    fun find(featureObjectId: String): String {
        // Matches either id or the string form of uniqueId, and gives an empty string when no
        // banner matches or the list is still empty.
        return this.allData.value.firstOrNull { it.id == featureObjectId || it.uniqueId.toString() == featureObjectId }?.fileUrl ?: ""
    }

    fun loadMedia(id: String) {

        // A loaded banner with the given id is emitted directly. Otherwise the banner is
        // retrieved by id.
        val banner = this.allData.value.firstOrNull { it.id == id }
        // Only id is compared here, so a uniqueId string always goes to the network.
        if(banner != null) {
            scope.launch {
                this@OfferBannerViewModel.repository.emitSelectedBannerMediaFile(banner)
            }
        } else {
            this.retrieveFor(id)
        }
    }

    private  fun retrieveFor(id: String, completion: (OfferBanner) -> Unit = {}) {
        // Without a business id nothing is requested or emitted.
        if(business.id.isEmpty()) return
        val request = OfferBannerRetrieveRequest(business.id, id)
        OfferBannerNetwork.shared().retrieve(request) { payload ->

            if(payload?.payload.isNullOrEmpty()) {
                SeldaroLogger.e("OfferBannerViewModel", "retrieveFor: null or empty payload")
                return@retrieve
            }

            scope.launch {
                // Only the first banner of the payload becomes the selection.
                payload?.payload?.first()?.let {
                    this@OfferBannerViewModel.repository.emitSelectedBannerMediaFile(it)
                }
                completion(payload.payload?.first()!!)
            }

        }
    }

    fun retrieve() {

        // Stored banners are emitted first, so the list shows cached data until the network result
        // replaces it.
        this.loadFromStorage()

        if(business.id.isEmpty()) return
        val request = OfferBannerRetrieveRequest(business.id)
        OfferBannerNetwork.shared().retrieve(request) { payload ->

            if(payload?.payload.isNullOrEmpty()) {
                SeldaroLogger.e("OfferBannerViewModel", "retrieve: null or empty payload")
                return@retrieve
            }

            scope.launch {
                this@OfferBannerViewModel.repository.emitAllBannersState(payload?.payload!!)
                // Fresh banners are written to storage after they are emitted.
                OfferBannerDatabaseTable().insert(payload?.payload!!)
            }
        }
    }

    private fun loadFromStorage() {

        OfferBannerDatabaseTable().retrieve(business.id) {
            scope.launch {
                this@OfferBannerViewModel.repository.emitAllBannersState(it)
            }
        }
    }


}
