/*
 * Checks that the return policy handler writes and reads one store's policy through the
 * repository's config flow. It creates a policy for rp-store, waits for it with awaitValue and
 * updates its return window from 7 to 21 days. It then fetches a store without a policy, which
 * drives the flow to null, and fetches rp-store again, expecting the created policy with only the
 * window changed.
 */
package com.seldaro.commerce.feature.returnpolicy

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.returnpolicy.handler.ReturnPolicyHandler
import com.seldaro.core.feature.returnpolicy.network.CreateReturnPolicyRequest
import com.seldaro.core.feature.returnpolicy.network.UpdateReturnPolicyRequest
import com.seldaro.commerce.awaitValue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class ReturnPolicyJobTest {
    init { TestStart.ensure() }

    private val handler = ReturnPolicyHandler.shared()
    private val config = handler.repository.config

    @Test
    fun `a return policy is created, updated, fetched, and a store without one fetches null`() = runBlocking {
        handler.createConfig(CreateReturnPolicyRequest("business-1", "rp-store", returnWindowDays = 7, refundMethod = "CREDIT"))
        val created = config.awaitValue { it?.storeId == "rp-store" }!!
        handler.updateConfig(UpdateReturnPolicyRequest(id = created.id!!, businessId = "business-1", returnWindowDays = 21))
        config.awaitValue { it?.returnWindowDays == 21 }

        handler.fetchConfig("business-1", "store-without-policy")
        config.awaitValue { it == null }
        handler.fetchConfig("business-1", "rp-store")
        assertEquals(created.copy(returnWindowDays = 21), config.awaitValue { it != null })
    }
}
