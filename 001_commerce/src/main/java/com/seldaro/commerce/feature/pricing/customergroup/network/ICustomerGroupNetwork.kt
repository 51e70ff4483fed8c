/*
 * Declares callback-style customer group operations where create, update and delete each hand back
 * one nullable CustomerGroup and retrieve hands back a nullable list, with results arriving
 * through onResult rather than as a return value.
 */
package com.seldaro.commerce.feature.pricing.customergroup.network

import com.seldaro.core.feature.pricing.model.CustomerGroup
import com.seldaro.core.feature.pricing.network.CreateCustomerGroupRequest
import com.seldaro.core.feature.pricing.network.RetrieveCustomerGroupRequest
import com.seldaro.core.feature.pricing.network.UpdateCustomerGroupRequest

interface ICustomerGroupNetwork {
    fun create(request: CreateCustomerGroupRequest, onResult: (CustomerGroup?) -> Unit)
    fun update(request: UpdateCustomerGroupRequest, onResult: (CustomerGroup?) -> Unit)
    fun delete(id: String, businessId: String, onResult: (CustomerGroup?) -> Unit)
    fun retrieve(request: RetrieveCustomerGroupRequest, onResult: (List<CustomerGroup>?) -> Unit)
}
