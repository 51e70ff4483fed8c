/*
 * Drives a subscription view model for one user through plans, subscriptions, invoices and
 * failures. The view model reports through success and error callbacks or through its loading
 * flow, so two helpers turn each style into a suspending wait with a 5 second limit. Plans and
 * subscriptions are created on the backend first, then lists are loaded to check what it stored.
 */
package com.seldaro.commerce.feature.subscription

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.subscription.viewModel.SubscriptionViewModel
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.subscription.model.BillingInterval
import com.seldaro.core.feature.subscription.model.Subscription
import com.seldaro.core.feature.subscription.model.SubscriptionPlan
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class SubscriptionJobTest {
    init { TestStart.ensure() }

    /**
     * One view model for user-s per test instance; every action below runs through it.
     */
    private val model = SubscriptionViewModel("user-s")

    /** What a view-model step hands its success callback; an error fails the test. */
    private suspend fun <T> success(step: ((T) -> Unit, (String) -> Unit) -> Unit): T {
        val done = CompletableDeferred<Result<T>>()
        // The deferred completes on whichever callback fires first, and an error message becomes
        // an AssertionError so getOrThrow fails the test with it.
        step({ done.complete(Result.success(it)) }, { done.complete(Result.failure(AssertionError(it))) })
        return withTimeout(5_000) { done.await() }.getOrThrow()
    }

    /**
     * Runs the action, then polls isLoading until it is false; if the action never raises loading,
     * the wait ends at once.
     */
    private suspend fun load(action: SubscriptionViewModel.() -> Unit) {
        model.action()
        withTimeout(5_000) { while (model.isLoading.value) delay(20) }
    }

    @Test
    fun `a user subscribes to a plan, pauses, resumes and cancels, and is billed once`() = runBlocking {
        val plan = success<SubscriptionPlan> { ok, err -> model.createPlan("business-sub", "Basic", price = 199.0, onSuccess = ok, onError = err) }
        load { loadPlans("business-sub") }
        assertEquals(listOf(plan.id), model.plans.value.map { it.id })

        val subscription = success<Subscription> { ok, err -> model.subscribe(plan.id!!, "business-sub", onSuccess = ok, onError = err) }
        // hasActiveSubscription must follow each state change: true after subscribe and resume,
        // false after pause and cancel.
        assertTrue(model.hasActiveSubscription(plan.id!!))
        // The Unit callbacks are adapted into the generic helper by passing Unit to its success
        // callback.
        success<Unit> { ok, err -> model.pauseSubscription(subscription.id!!, { ok(Unit) }, err) }
        assertFalse(model.hasActiveSubscription(plan.id!!))
        success<Unit> { ok, err -> model.resumeSubscription(subscription.id!!, { ok(Unit) }, err) }
        assertTrue(model.hasActiveSubscription(plan.id!!))
        success<Unit> { ok, err -> model.cancelSubscription(subscription.id!!, cancelAtPeriodEnd = false, onSuccess = { ok(Unit) }, onError = err) }
        assertFalse(model.hasActiveSubscription(plan.id!!))

        load { loadSubscriptions("business-sub") }
        // Cancelling with cancelAtPeriodEnd false must already show CANCELLED when the list is
        // reloaded.
        assertEquals(listOf("CANCELLED"), model.subscriptions.value.map { it.status })
        load { loadInvoices(subscriptionId = subscription.id) }
        // Pausing and resuming must not bill again, so the subscription has a single invoice for
        // the plan's 199.0.
        assertEquals(listOf(Money.fromDouble(199.0)), model.invoices.value.map { it.amount })
    }

    @Test
    fun `a plan with trial days starts a trial that counts as active, and an interval not spelled as its constant falls back to monthly`() = runBlocking {
        val plan = success<SubscriptionPlan> { ok, err ->
            model.createPlan("business-trial", "Pro", price = 10.0, billingInterval = "yearly", trialDays = 7, onSuccess = ok, onError = err)
        }
        // The interval has to match the constant's spelling: lowercase "yearly" falls back to
        // MONTHLY, while "YEARLY" below is taken.
        assertEquals(BillingInterval.MONTHLY, plan.billingInterval)
        val yearly = success<SubscriptionPlan> { ok, err -> model.createPlan("business-trial", "Pro+", price = 90.0, billingInterval = "YEARLY", onSuccess = ok, onError = err) }
        assertEquals(BillingInterval.YEARLY, yearly.billingInterval)
        // A plan with trial days starts the subscription in TRIAL, which the next line shows
        // counts as active.
        assertEquals("TRIAL", success<Subscription> { ok, err -> model.subscribe(plan.id!!, "business-trial", onSuccess = ok, onError = err) }.status)
        assertTrue(model.hasActiveSubscription(plan.id!!))
    }

    @Test
    fun `a failed call reports its error and leaves the loaded state as it was`() = runBlocking {
        load { loadSubscriptions() }
        val before = model.subscriptions.value
        val error = CompletableDeferred<String>()
        model.subscribe("no-such-plan", "business-sub", onError = { error.complete(it) })
        // A subscribe to an unknown plan must report exactly "Failed to subscribe" to its error
        // callback.
        assertEquals("Failed to subscribe", withTimeout(5_000) { error.await() })
        model.cancelSubscription("no-such-subscription", onError = {})
        // The empty action only waits for any loading left by the failing cancel to clear before
        // the list is compared.
        load { }
        assertEquals(before, model.subscriptions.value)
    }
}
