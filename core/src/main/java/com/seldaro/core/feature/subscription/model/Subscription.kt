/*
 * Declares the subscription data models: the plans a business offers, a user's subscription to a
 * plan, and the invoices raised against a subscription. They are linked only by string ids. Every
 * field has a default, so a JSON reply that lacks any key still decodes.
 */
package com.seldaro.core.feature.subscription.model

import com.seldaro.core.feature.money.Money
import kotlinx.serialization.Serializable

/**
 * Encoded by constant name; CreatePlanRequest carries it as billingInterval.
 */
@Serializable
enum class BillingInterval { WEEKLY, MONTHLY, YEARLY }

@Serializable
data class SubscriptionPlan(
    val id: String? = null,
    val businessId: String? = null,
    val name: String? = null,
    val description: String? = null,
    val price: Money = Money(0),
    val currencyCode: String? = null,
    val billingInterval: BillingInterval = BillingInterval.MONTHLY,
    val trialDays: Int = 0,
    val features: List<String> = emptyList(),
    val maxSubscribers: Int = 0,
)

/** A user's subscription to a plan; status is ACTIVE, TRIAL, PAUSED or CANCELLED. */
@Serializable
data class Subscription(
    val id: String? = null,
    val planId: String? = null,
    val userId: String? = null,
    val businessId: String? = null,
    val status: String? = null,
    val cancelAtPeriodEnd: Boolean = false,
)

/**
 * amount is Money, defaulting to Money(0); status is plain text.
 */
@Serializable
data class SubscriptionInvoice(
    val id: String? = null,
    val subscriptionId: String? = null,
    val userId: String? = null,
    val businessId: String? = null,
    val amount: Money = Money(0),
    val status: String? = null,
)
