/*
 * Declares the network contract for subscription plans, subscriptions and invoices in two forms:
 * callback methods that pass a nullable response to onResult, and Async methods that return a
 * Kotlin Result. Both forms are suspend functions and take the same core request types, so callers
 * choose one style per call. Creating a plan is offered only in callback form.
 */
package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.feature.subscription.network.CancelSubscriptionRequest
import com.seldaro.core.feature.subscription.network.CreatePlanRequest
import com.seldaro.core.feature.subscription.network.CreateSubscriptionRequest
import com.seldaro.core.feature.subscription.network.InvoiceResponse
import com.seldaro.core.feature.subscription.network.PauseSubscriptionRequest
import com.seldaro.core.feature.subscription.network.PlanResponse
import com.seldaro.core.feature.subscription.network.ResumeSubscriptionRequest
import com.seldaro.core.feature.subscription.network.RetrieveInvoicesRequest
import com.seldaro.core.feature.subscription.network.RetrievePlansRequest
import com.seldaro.core.feature.subscription.network.RetrieveSubscriptionsRequest
import com.seldaro.core.feature.subscription.network.SubscriptionResponse
import com.seldaro.core.feature.subscription.network.UpdatePlanRequest

interface ICommerceSubscriptionNetwork {
    
    // Plan Operations
    suspend fun createPlan(request: CreatePlanRequest, onResult: (PlanResponse?) -> Unit)
    /**
     * Listing plans uses the same PlanResponse type as create and update rather than a separate
     * list type.
     */
    suspend fun retrievePlans(request: RetrievePlansRequest, onResult: (PlanResponse?) -> Unit)
    suspend fun updatePlan(request: UpdatePlanRequest, onResult: (PlanResponse?) -> Unit)
    
    // Subscription Operations
    suspend fun createSubscription(request: CreateSubscriptionRequest, onResult: (SubscriptionResponse?) -> Unit)
    suspend fun retrieveSubscriptions(request: RetrieveSubscriptionsRequest, onResult: (SubscriptionResponse?) -> Unit)
    /**
     * Cancel, pause and resume all answer with SubscriptionResponse, so the response type alone
     * does not show which action produced it.
     */
    suspend fun cancelSubscription(request: CancelSubscriptionRequest, onResult: (SubscriptionResponse?) -> Unit)
    suspend fun pauseSubscription(request: PauseSubscriptionRequest, onResult: (SubscriptionResponse?) -> Unit)
    suspend fun resumeSubscription(request: ResumeSubscriptionRequest, onResult: (SubscriptionResponse?) -> Unit)
    
    // Invoice Operations
    suspend fun retrieveInvoices(request: RetrieveInvoicesRequest, onResult: (InvoiceResponse?) -> Unit)

    /**
     * The Async variants return a Result instead of invoking a callback, so a failure can be
     * carried as a Result failure rather than as a null response.
     */
    suspend fun retrievePlansAsync(request: RetrievePlansRequest): Result<PlanResponse>
    suspend fun updatePlanAsync(request: UpdatePlanRequest): Result<PlanResponse>
    suspend fun createSubscriptionAsync(request: CreateSubscriptionRequest): Result<SubscriptionResponse>
    suspend fun retrieveSubscriptionsAsync(request: RetrieveSubscriptionsRequest): Result<SubscriptionResponse>
    suspend fun cancelSubscriptionAsync(request: CancelSubscriptionRequest): Result<SubscriptionResponse>
    suspend fun pauseSubscriptionAsync(request: PauseSubscriptionRequest): Result<SubscriptionResponse>
    suspend fun resumeSubscriptionAsync(request: ResumeSubscriptionRequest): Result<SubscriptionResponse>
    suspend fun retrieveInvoicesAsync(request: RetrieveInvoicesRequest): Result<InvoiceResponse>
}
