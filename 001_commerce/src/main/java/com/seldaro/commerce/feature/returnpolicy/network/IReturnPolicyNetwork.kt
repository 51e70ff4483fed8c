/*
 * Callback-based contract for creating, updating, deleting and retrieving a return policy, where
 * each call hands its outcome to onResult as a ReturnPolicy or null.
 */
package com.seldaro.commerce.feature.returnpolicy.network

import com.seldaro.core.feature.returnpolicy.model.ReturnPolicy
import com.seldaro.core.feature.returnpolicy.network.CreateReturnPolicyRequest
import com.seldaro.core.feature.returnpolicy.network.RetrieveReturnPolicyRequest
import com.seldaro.core.feature.returnpolicy.network.UpdateReturnPolicyRequest

interface IReturnPolicyNetwork {

    fun create(
        request: CreateReturnPolicyRequest,
        onResult : (ReturnPolicy?) -> Unit
    )

    fun update(
        request: UpdateReturnPolicyRequest,
        onResult : (ReturnPolicy?) -> Unit
    )

    /**
     * Unlike the other calls, delete takes the id and business id as plain arguments rather than a
     * request object.
     */
    fun delete(
        id: String,
        businessId: String,
        onResult : (ReturnPolicy?) -> Unit
    )

    fun retrieve(
        request: RetrieveReturnPolicyRequest,
        onResult : (ReturnPolicy?) -> Unit
    )

}
