/*
 * Keeps the repository's banner and popup promotion state in step with the results of network
 * calls. Each public method sends a request through PromotionNetwork, and its callback checks the
 * response before launching a coroutine that emits new state into PromotionRepository. Create,
 * update and delete read the current list and write it back while holding stateMutex. Retrieve and
 * select emit without that lock. Callers observe the results through the StateFlow properties and
 * the two creation callbacks.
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
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.mp.KoinPlatform

/**
 * Promotion Handler
 *
 * Promo Banner CRUD + Popup Promotion CRUD.
 */
class PromotionHandler {
    companion object {
        /**
         * Resolves the instance from the Koin root scope, so Koin must already be started and must
         * have a PromotionHandler definition.
         */
        fun shared(): PromotionHandler {
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get<PromotionHandler>()
        }
    }

    /**
     * Both dependencies are resolved when the handler is constructed, so Koin must be running
     * before then.
     */
    private val repository: PromotionRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    private val network: PromotionNetwork = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, so later launches still
     * run. Nothing here cancels this scope; failures are logged by the handler rather than
     * rethrown to callers.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("PromotionHandler")
    )
    /**
     * Serialises read-modify-write of the lists so that two responses arriving together cannot
     * both read the same list and lose one change. Retrieve calls replace the whole list without
     * taking it.
     */
    private val stateMutex = Mutex()

    // MARK: - StateFlow Access

    val allBanners: StateFlow<List<PromoBanner>> get() = repository.allBanners
    /**
     * Each getter reads through to the repository on every access, so callers get the repository's
     * flows, not copies.
     */
    val selectedBanner: StateFlow<PromoBanner?> get() = repository.selectedBanner
    val allPopups: StateFlow<List<PopupPromotion>> get() = repository.allPopups
    val selectedPopup: StateFlow<PopupPromotion?> get() = repository.selectedPopup

    // MARK: - Event Callbacks

    var onBannerCreated: ((PromoBanner) -> Unit)? = null
    /**
     * Invoked from the scope's Dispatchers.Default thread after the list has been emitted, so a UI
     * caller must switch threads itself.
     */
    var onPopupCreated: ((PopupPromotion) -> Unit)? = null

    // MARK: - Promo Banners

    fun retrieveBanners(businessId: String, position: String = "") {
        // A blank businessId returns at once, without a request or a log entry.
        if (businessId.isEmpty()) return
        val request = RetrievePromoBannerRequest(businessId = businessId, position = position)
        network.retrieveBanners(request) { res ->
            // An empty list counts as a failure, so previously retrieved banners stay in the
            // repository.
            if (res?.payload.isNullOrEmpty()) {
                SeldaroLogger.e("PromotionHandler", "retrieveBanners: null or empty payload")
                return@retrieveBanners
            }
            // Getting past the check means res is non-null and its payload is non-empty, which is
            // what makes the !! assertions hold.
            scope.launch { repository.emitAllBannersState(res!!.payload) }
        }
    }

    fun createBanner(request: CreatePromoBannerRequest) {
        network.createBanner(request) { res ->
            if (res?.payload == null) {
                SeldaroLogger.e("PromotionHandler", "createBanner: null payload")
                return@createBanner
            }
            scope.launch {
                stateMutex.withLock {
                    val current = repository.allBanners.value.toMutableList()
                    // A new banner goes to the front: with [A, B] and a created C, the list
                    // becomes [C, A, B]. No check for an existing id is made, so a duplicate
                    // response adds a second entry.
                    current.add(0, res.payload!!)
                    repository.emitAllBannersState(current)
                }
                onBannerCreated?.invoke(res.payload!!)
            }
        }
    }

    fun updateBanner(request: UpdatePromoBannerRequest) {
        network.updateBanner(request) { res ->
            if (res?.payload == null) {
                SeldaroLogger.e("PromotionHandler", "updateBanner: null payload")
                return@updateBanner
            }
            scope.launch {
                stateMutex.withLock {
                    val current = repository.allBanners.value.toMutableList()
                    // If the id is not in the list (for example, deleted locally before this
                    // response arrived), the list is emitted unchanged and the updated banner is
                    // not added.
                    val idx = current.indexOfFirst { it.id == res.payload!!.id }
                    if (idx >= 0) current[idx] = res.payload!!
                    repository.emitAllBannersState(current)
                }
            }
        }
    }

    fun deleteBanner(id: String, businessId: String) {
        val request = DeletePromoBannerRequest(id = id, businessId = businessId)
        network.deleteBanner(request) { res ->
            if (res?.status == "SUCCESS") {
                scope.launch {
                    stateMutex.withLock {
                        // Removes by the requested id rather than anything in the response, and
                        // drops every entry carrying that id.
                        val current = repository.allBanners.value.filter { it.id != id }
                        repository.emitAllBannersState(current)
                    }
                }
            } else {
                SeldaroLogger.e("PromotionHandler", "deleteBanner: failed")
            }
        }
    }

    fun selectBanner(banner: PromoBanner) {
        // Does not check that the banner is in allBanners and does not take stateMutex.
        scope.launch { repository.emitSelectedBannerState(banner) }
    }

    // MARK: - Popup Promotions

    fun retrievePopups(businessId: String, triggerType: String = "") {
        // Mirrors retrieveBanners: a blank businessId is ignored, and an empty result keeps the
        // existing popups.
        if (businessId.isEmpty()) return
        val request = RetrievePopupPromotionRequest(businessId = businessId, triggerType = triggerType)
        network.retrievePopups(request) { res ->
            if (res?.payload.isNullOrEmpty()) {
                SeldaroLogger.e("PromotionHandler", "retrievePopups: null or empty payload")
                return@retrievePopups
            }
            scope.launch { repository.emitAllPopupsState(res!!.payload) }
        }
    }

    fun createPopup(request: CreatePopupPromotionRequest) {
        network.createPopup(request) { res ->
            if (res?.payload == null) {
                SeldaroLogger.e("PromotionHandler", "createPopup: null payload")
                return@createPopup
            }
            scope.launch {
                stateMutex.withLock {
                    val current = repository.allPopups.value.toMutableList()
                    // Prepends like createBanner, so the newest popup is first.
                    current.add(0, res.payload!!)
                    repository.emitAllPopupsState(current)
                }
                onPopupCreated?.invoke(res.payload!!)
            }
        }
    }

    fun updatePopup(request: UpdatePopupPromotionRequest) {
        network.updatePopup(request) { res ->
            if (res?.payload == null) {
                SeldaroLogger.e("PromotionHandler", "updatePopup: null payload")
                return@updatePopup
            }
            scope.launch {
                stateMutex.withLock {
                    val current = repository.allPopups.value.toMutableList()
                    // An unmatched id leaves the popup list as it was.
                    val idx = current.indexOfFirst { it.id == res.payload!!.id }
                    if (idx >= 0) current[idx] = res.payload!!
                    repository.emitAllPopupsState(current)
                }
            }
        }
    }

    fun deletePopup(id: String, businessId: String) {
        val request = DeletePopupPromotionRequest(id = id, businessId = businessId)
        network.deletePopup(request) { res ->
            if (res?.status == "SUCCESS") {
                scope.launch {
                    stateMutex.withLock {
                        // Only a "SUCCESS" status reaches this point, and the filter removes every
                        // popup with the requested id.
                        val current = repository.allPopups.value.filter { it.id != id }
                        repository.emitAllPopupsState(current)
                    }
                }
            } else {
                SeldaroLogger.e("PromotionHandler", "deletePopup: failed")
            }
        }
    }

    fun selectPopup(popup: PopupPromotion) {
        // Emitted without stateMutex, so it is not ordered against list updates that are in
        // flight.
        scope.launch { repository.emitSelectedPopupState(popup) }
    }
}
