/*
 * Callback-based contract for creating, updating, deleting and retrieving a TaxConfig; each
 * operation reports through onResult with a nullable TaxConfig, so callers must handle a null
 * result.
 */
package com.seldaro.commerce.feature.tax.network

import com.seldaro.core.feature.tax.model.TaxConfig
import com.seldaro.core.feature.tax.network.CreateTaxConfigRequest
import com.seldaro.core.feature.tax.network.RetrieveTaxConfigRequest
import com.seldaro.core.feature.tax.network.UpdateTaxConfigRequest

interface ITaxConfigNetwork {
    fun create(
        request: CreateTaxConfigRequest,
        onResult: (TaxConfig?) -> Unit,
    )

    fun update(
        request: UpdateTaxConfigRequest,
        onResult: (TaxConfig?) -> Unit,
    )

    /**
     * Unlike the other three operations, delete takes id and businessId as separate arguments
     * rather than a request object.
     */
    fun delete(
        id: String,
        businessId: String,
        onResult: (TaxConfig?) -> Unit,
    )

    fun retrieve(
        request: RetrieveTaxConfigRequest,
        onResult: (TaxConfig?) -> Unit,
    )
}
