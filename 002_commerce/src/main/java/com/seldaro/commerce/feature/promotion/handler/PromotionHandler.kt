/*
 * Gives callers one entry point for promo banner and popup promotion create, read, update and
 * delete. Each method builds or forwards a request to the network layer. Its callback checks the
 * response's payload or status, then launches a coroutine that passes the result to the
 * repository. The repository holds the lists and selections, which are exposed here as StateFlows,
 * so callers observe results instead of receiving return values. Rejected responses are only
 * logged and leave the state unchanged.
 */
package com.seldaro.commerce.feature.promotion.handler

import com.seldaro.commerce.feature.promotion.network.PromotionNetwork
import com.seldaro.commerce.feature.promotion.repository.PromotionRepository
import com.seldaro.core.feature.promotion.model.PopupPromotion
import com.seldaro.core.feature.promotion.model.PromoBanner
import com.seldaro.core.feature.promotion.network.CreatePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.CreatePromoBannerRequest
import com.seldaro.core.feature.promotion.network.DeletePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.DeletePromoBannerRequest
import com.seldaro.core.feature.promotion.network.RetrievePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.RetrievePromoBannerRequest
import com.seldaro.core.feature.promotion.network.UpdatePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.UpdatePromoBannerRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

/**
 * Promotion Handler
 *
 * Promo Banner CRUD + Popup Promotion CRUD.
 */
class PromotionHandler {

    /**
     * Resolved from the Koin root scope when the handler is built, so construction fails if no
     * definition is registered.
     */
    private val repository: PromotionRepository =
        KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    private val network: PromotionNetwork =
        KoinPlatform.getKoin().scopeRegistry.rootScope.get()

    /**
     * SupervisorJob keeps one failed repository update from cancelling the others, and the handler
     * logs exceptions instead of letting them escape.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("PromotionHandler")
    )

    companion object {
        // Resolved from the root scope rather than constructed, so whether callers share one
        // instance depends on how the handler is registered.
        fun shared(): PromotionHandler =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }

    // MARK: - Event Callbacks

    var onBannerCreated: ((PromoBanner) -> Unit)? = null
    var onPopupCreated:  ((PopupPromotion) -> Unit)? = null

    // MARK: - StateFlow Access

    val allBanners:          StateFlow<List<PromoBanner>>       get() = repository.allBanners
    /**
     * Getters read through to the repository, so every read returns the repository's current flow.
     */
    val selectedBanner:      StateFlow<PromoBanner?>          get() = repository.selectedBanner
    val allPopups:           StateFlow<List<PopupPromotion>>    get() = repository.allPopups
    val selectedPopup:       StateFlow<PopupPromotion?>       get() = repository.selectedPopup

    // MARK: - Promo Banners

    fun retrieveBanners(businessId: String, position: String = "") {
        // A blank businessId returns silently, with no request and no log line.
        if (businessId.isEmpty()) return
        val req = RetrievePromoBannerRequest(businessId = businessId, position = position)
        // An empty payload counts as a failure. For example, a payload of [] is logged and
        // allBanners keeps its previous list rather than becoming empty.
        network.retrieveBanners(req) { response ->
            if (!response?.payload.isNullOrEmpty()) {
                // The `!!` cannot throw here, because a non-empty payload implies a non-null
                // response.
                scope.launch { repository.processRetrievedBanners(response!!) }
            } else {
                SeldaroLogger.e("PromotionHandler", "retrieveBanners: null or empty payload")
            }
        }
    }

    fun createBanner(request: CreatePromoBannerRequest) {
        network.createBanner(request) { response ->
            if (response?.payload != null) {
                // Only the returned payload reaches the repository, not the request, so the stored
                // banner reflects what the server sent back.
                scope.launch { repository.processCreatedBanner(response.payload) }
            } else {
                SeldaroLogger.e("PromotionHandler", "createBanner: null payload")
            }
        }
    }

    fun updateBanner(request: UpdatePromoBannerRequest) {
        network.updateBanner(request) { response ->
            if (response?.payload != null) {
                scope.launch { repository.processUpdatedBanner(response.payload) }
            } else {
                SeldaroLogger.e("PromotionHandler", "updateBanner: null payload")
            }
        }
    }

    fun deleteBanner(id: String, businessId: String) {
        val req = DeletePromoBannerRequest(id = id, businessId = businessId)
        network.deleteBanner(req) { response ->
            if (response?.status == "SUCCESS") {
                // Removes the banner by the id passed in, since the delete response carries no
                // entity.
                scope.launch { repository.processDeletedBanner(id) }
            } else {
                SeldaroLogger.e("PromotionHandler", "deleteBanner: failed")
            }
        }
    }

    fun selectBanner(banner: PromoBanner) {
        // The selection is applied in a coroutine, so reading selectedBanner right after this call
        // may still show the old value.
        scope.launch { repository.emitSelectedBannerState(banner) }
    }

    // MARK: - Popup Promotions

    fun retrievePopups(businessId: String, triggerType: String = "") {
        // As with banners, a blank businessId skips the request without logging.
        if (businessId.isEmpty()) return
        val req = RetrievePopupPromotionRequest(businessId = businessId, triggerType = triggerType)
        network.retrievePopups(req) { response ->
            if (!response?.payload.isNullOrEmpty()) {
                // A non-empty payload implies a non-null response, so this assertion holds. An
                // empty payload is logged instead and leaves allPopups untouched.
                scope.launch { repository.processRetrievedPopups(response!!) }
            } else {
                SeldaroLogger.e("PromotionHandler", "retrievePopups: null or empty payload")
            }
        }
    }

    fun createPopup(request: CreatePopupPromotionRequest) {
        network.createPopup(request) { response ->
            if (response?.payload != null) {
                scope.launch { repository.processCreatedPopup(response.payload) }
            } else {
                SeldaroLogger.e("PromotionHandler", "createPopup: null payload")
            }
        }
    }

    fun updatePopup(request: UpdatePopupPromotionRequest) {
        network.updatePopup(request) { response ->
            if (response?.payload != null) {
                scope.launch { repository.processUpdatedPopup(response.payload) }
            } else {
                SeldaroLogger.e("PromotionHandler", "updatePopup: null payload")
            }
        }
    }

    fun deletePopup(id: String, businessId: String) {
        val req = DeletePopupPromotionRequest(id = id, businessId = businessId)
        network.deletePopup(req) { response ->
            if (response?.status == "SUCCESS") {
                // Removes the popup locally by the caller's id, and only after the server reports
                // "SUCCESS".
                scope.launch { repository.processDeletedPopup(id) }
            } else {
                SeldaroLogger.e("PromotionHandler", "deletePopup: failed")
            }
        }
    }

    fun selectPopup(popup: PopupPromotion) {
        // Asynchronous like selectBanner, so selectedPopup updates only after the launched
        // coroutine runs.
        scope.launch { repository.emitSelectedPopupState(popup) }
    }
}
