package com.seldaro.commerce.feature.cart.viewModel

import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.cart.CartDatabaseTable
import java.util.concurrent.CancellationException

/** Cart action: resetCart. */
internal suspend fun CartViewModel.resetCartAction(
    storeId: String,
    userId: String,
    businessId: String
): Unit {
    try {
        // An empty storeId falls back to the currently selected store's id.
        val effectiveStoreId: String = if ((storeId.isEmpty())) {
            storeRepository.getSelectedStore().value.id
        } else {
            storeId
        }
        // The per-store delete needs the user and business ids (an empty store id means every
        // store of this user); if either is empty, every cart row for businessId is deleted.
        if ((userId.isNotEmpty()) && (businessId.isNotEmpty())) {
            CartDatabaseTable().deleteForUserBusinessStore(userId, businessId, effectiveStoreId)
        } else {
            CartDatabaseTable().deleteForBusiness(businessId)
        }
        repository.emitCartItems(emptyList())
        SeldaroLogger.d("CartViewModel", "Reset cart for user=${userId}, business=${businessId}, store=${effectiveStoreId}")
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        SeldaroLogger.e("CartViewModel", "Failed to reset cart", e)
    }
}
