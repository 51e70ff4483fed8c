/*
 * Bodies for looking up a customer by mobile number, fetching one by id, and updating name and
 * mobile; each response carries the customer as its payload.
 */
package com.seldaro.core.feature.customer.network

import com.seldaro.core.feature.customer.model.Customer
import kotlinx.serialization.Serializable

@Serializable
data class FindCustomerRequest(val mobile: String = "", val businessId: String = "")

@Serializable
data class FindCustomerResponse(val status: String = "", val message: String = "", val payload: Customer? = null)

@Serializable
data class FetchCustomerRequest(val id: String = "", val businessId: String = "")

@Serializable
data class FetchCustomerResponse(val status: String = "", val message: String = "", val payload: Customer? = null)

/**
 * Unlike the lookup requests, it has no businessId; the customer is named by id alone.
 */
@Serializable
data class UpdateCustomerRequest(val id: String = "", val name: String = "", val mobile: String = "")

@Serializable
data class UpdateCustomerResponse(val status: String = "", val message: String = "", val payload: Customer? = null)
