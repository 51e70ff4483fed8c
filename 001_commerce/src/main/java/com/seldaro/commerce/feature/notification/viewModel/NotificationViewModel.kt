/*
 * Loads notifications for one business or for the signed-in user into the repository's shared
 * flow, first from the local table and then from the network. The app type decides which table
 * query and which network call are used. A non-empty network result is emitted to the repository
 * and also inserted into the table, so the next storage load can show it. Accepting a connection
 * request re-runs the whole retrieve on success, and screens observe every update through the
 * StateFlows returned by the two getters.
 */
package com.seldaro.commerce.feature.notification.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.commerce.feature.notification.network.NotificationNetwork
import com.seldaro.commerce.feature.notification.repository.NotificationRepository
import com.seldaro.core.app.AppConfig
import com.seldaro.core.app.AppType
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.notification.model.Notification
import com.seldaro.core.feature.notification.network.AcceptConnectionRequest
import com.seldaro.core.feature.notification.network.AcceptConnectionResponse
import com.seldaro.core.feature.notification.network.NotificationRetrieveRequest
import com.seldaro.core.feature.notification.network.NotificationRetrieveResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.notification.NotificationDatabaseTable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The repository defaults to the instance resolved from SeldaroKoin, so callers pass only the
 * business, whose id goes into every request in both app types.
 */
class NotificationViewModel(
    val business: Business,
    private val repository: NotificationRepository = SeldaroKoin.get<NotificationRepository>()
): AppViewModel() {

    fun getAllData(): StateFlow<List<Notification>> = this.repository.allBanners

    fun getMediaFile(): StateFlow<Notification?> = this.repository.selectedBannerMediaFile

    /**
     * Cached rows are requested before the network call starts, and every network callback calls
     * stopLoading before it checks the payload.
     */
    fun retrieve() {
        loadFromStorage()
        startLoading()
        // The request always carries both the business id and the user id, whichever endpoint
        // receives it.
        val request = NotificationRetrieveRequest(business = this.business.id, user = AuthHandler.shared().getUserId())

        // Business app → retrieves only the notifications addressed to this business.
        if (AppConfig.shared().getAppType() == AppType.BUSINESS) {
            NotificationNetwork.shared().`retrieveForBusiness`(request) { res: NotificationRetrieveResponse? ->
                stopLoading()
                // A null response, a null payload and an empty list all fall through to the error
                // log and emit nothing, so whatever was already in the flow stays as it is.
                res?.payload?.let { notifications ->
                    if (notifications.isNotEmpty()) {
                        scope.launch {
                            this@NotificationViewModel.repository.emitAllBanners(notifications)
                            // Cache the fetched notifications locally.
                            NotificationDatabaseTable().insert(notifications)
                        }
                        // Returning here skips only the log; the launched emit and insert still
                        // run afterwards in the scope.
                        return@retrieveForBusiness
                    }
                }
                SeldaroLogger.e("NotificationViewModel", "retrieve (business): null or empty payload")
            }
        } else {
            NotificationNetwork.shared().`retrieve`(request) { res: NotificationRetrieveResponse? ->
                stopLoading()
                res?.payload?.let { notifications ->
                    if (notifications.isNotEmpty()) {
                        scope.launch {
                            this@NotificationViewModel.repository.emitAllBanners(notifications)
                            // Cache the fetched notifications locally.
                            NotificationDatabaseTable().insert(notifications)
                        }
                        return@retrieve
                    }
                }
                SeldaroLogger.e("NotificationViewModel", "retrieve (user): null or empty payload")
            }
        }
    }

    /**
     * Whatever list the table returns is passed on, without the empty check applied to network
     * results.
     */
    private fun loadFromStorage() {
        if (AppConfig.shared().getAppType() == AppType.BUSINESS) {
            NotificationDatabaseTable().retrieveForBusiness(this.business.id) { notifications ->
                scope.launch { this@NotificationViewModel.repository.emitAllBanners(notifications) }
            }
        } else {
            NotificationDatabaseTable().retrieveForUser(AuthHandler.shared().getUserId()) { notifications ->
                scope.launch { this@NotificationViewModel.repository.emitAllBanners(notifications) }
            }
        }
    }

    fun acceptConnectionRequest(notification: Notification) {
        this.startLoading()
        val request = AcceptConnectionRequest(this.business.id, AuthHandler.shared().getUserId(), notification)

        // Accepting is only available in the business app.
        if (AppConfig.shared().getAppType() == AppType.BUSINESS) {
            NotificationNetwork.shared().`acceptConnectionRequest`(request) { res: AcceptConnectionResponse? ->
                stopLoading()
                // isNullOrEmpty on the chained id covers a null response, a null payload, and a
                // null or empty id in one test.
                if (res?.payload?.id.isNullOrEmpty()) {
                    SeldaroLogger.e("NotificationViewModel", "acceptConnectionRequest: null response or payload")
                    return@acceptConnectionRequest
                }
                // A successful accept runs retrieve again, so both the stored list and the network
                // list are reloaded.
                scope.launch { this@NotificationViewModel.retrieve() }
            }
        }
    }
}
