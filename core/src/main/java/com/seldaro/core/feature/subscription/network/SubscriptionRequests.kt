/*
 * Request and reply bodies for the plan, subscription and invoice endpoints. Each reply wraps a
 * status text, an optional message and a payload. In PlanPayload and SubscriptionPayload, the
 * single-object field answers create and update calls and the list field answers retrieves;
 * invoices come only as a list. payload is nullable, so a reply without one still decodes and
 * callers have to check for it.
 */
package com.seldaro.core.feature.subscription.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.subscription.model.BillingInterval
import com.seldaro.core.feature.subscription.model.Subscription
import com.seldaro.core.feature.subscription.model.SubscriptionInvoice
import com.seldaro.core.feature.subscription.model.SubscriptionPlan
import kotlinx.serialization.Serializable

/**
 * currencyCode defaults to "INR" here, while SubscriptionPlan leaves it null; price is Money, like
 * the plan's.
 */
@Serializable
data class CreatePlanRequest(
    val businessId: String = "",
    val name: String = "",
    val description: String = "",
    val price: Money = Money(0),
    val currencyCode: String = "INR",
    val billingInterval: BillingInterval = BillingInterval.MONTHLY,
    val trialDays: Int = 0,
    val features: List<String> = emptyList(),
    val maxSubscribers: Int = 0,
)

@Serializable
data class RetrievePlansRequest(val businessId: String = "")

/**
 * Only name and price can be changed through this request.
 */
@Serializable
data class UpdatePlanRequest(
    val id: String = "",
    val businessId: String = "",
    val name: String? = null,
    val price: Money? = null,
)

@Serializable
data class CreateSubscriptionRequest(
    val planId: String = "",
    val userId: String = "",
    val businessId: String = "",
    val paymentMethodId: String = "",
)

/**
 * userId is required text, while businessId and status are nullable filters.
 */
@Serializable
data class RetrieveSubscriptionsRequest(val userId: String = "", val businessId: String? = null, val status: String? = null)

/**
 * cancelAtPeriodEnd defaults to true, the opposite of the false default on Subscription.
 */
@Serializable
data class CancelSubscriptionRequest(val subscriptionId: String = "", val userId: String = "", val cancelAtPeriodEnd: Boolean = true)

@Serializable
data class PauseSubscriptionRequest(val subscriptionId: String = "", val userId: String = "")

@Serializable
data class ResumeSubscriptionRequest(val subscriptionId: String = "", val userId: String = "")

/**
 * subscriptionId and businessId are nullable, so the request can name only the user.
 */
@Serializable
data class RetrieveInvoicesRequest(val subscriptionId: String? = null, val userId: String = "", val businessId: String? = null)

/** The plan a create or update answers, or the plans a retrieve answers. */
@Serializable
data class PlanPayload(val plan: SubscriptionPlan? = null, val plans: List<SubscriptionPlan> = emptyList())

@Serializable
data class PlanResponse(val status: String = "", val message: String? = null, val payload: PlanPayload? = null)

/** The subscription a create, cancel, pause or resume answers, or the subscriptions a retrieve answers. */
@Serializable
data class SubscriptionPayload(val subscription: Subscription? = null, val subscriptions: List<Subscription> = emptyList())

@Serializable
data class SubscriptionResponse(val status: String = "", val message: String? = null, val payload: SubscriptionPayload? = null)

@Serializable
data class InvoicePayload(val invoices: List<SubscriptionInvoice> = emptyList())

@Serializable
data class InvoiceResponse(val status: String = "", val message: String? = null, val payload: InvoicePayload? = null)
