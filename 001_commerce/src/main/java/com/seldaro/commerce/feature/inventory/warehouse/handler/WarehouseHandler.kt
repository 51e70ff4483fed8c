/*
 * Gives callers the warehouse repository held by this handler. shared() resolves the handler
 * itself from SeldaroKoin.
 */
package com.seldaro.commerce.feature.inventory.warehouse.handler

import com.seldaro.commerce.feature.inventory.warehouse.repository.WarehouseRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.handler.DomainHandler

class WarehouseHandler: DomainHandler<Any>() {
  companion object {
    /**
     * Resolves from SeldaroKoin on each call.
     */
    fun shared(): WarehouseHandler {
      return SeldaroKoin.get()
    }
  }

  /**
   * Resolved once when the handler is built, so SeldaroKoin must already provide a
   * WarehouseRepository at that point.
   */
  private val repository: WarehouseRepository = SeldaroKoin.get()

  fun getRepository(): WarehouseRepository {
    return repository
  }
}
