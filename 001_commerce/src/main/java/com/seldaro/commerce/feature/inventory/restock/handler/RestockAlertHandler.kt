/*
 * Gives the restock-alert feature a handler that pulls its repository from the global Koin
 * container when built; shared returns the handler registered there.
 */
package com.seldaro.commerce.feature.inventory.restock.handler

import com.seldaro.commerce.feature.inventory.restock.repository.RestockAlertRepository
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

internal class RestockAlertHandler : DomainHandler<Any>() {
    val repository: RestockAlertRepository = KoinPlatform.getKoin().get<RestockAlertRepository>()

    companion object {
        fun shared(): RestockAlertHandler = KoinPlatform.getKoin().get<RestockAlertHandler>()
    }
}
