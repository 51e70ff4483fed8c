/*
 * Restock alerts are fetched through one suspending call that reports by callback rather than by
 * return value.
 */
package com.seldaro.commerce.feature.inventory.restock.network

import com.seldaro.core.feature.inventory.restock.network.RetrieveRestockAlertRequest
import com.seldaro.core.feature.inventory.restock.network.RetrieveRestockAlertResponse

interface IRestockAlertNetwork {

    /**
     * onResult receives the response, or null.
     */
    suspend fun retrieve(request: RetrieveRestockAlertRequest, onResult: (RetrieveRestockAlertResponse?) -> Unit)

}
