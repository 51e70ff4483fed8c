package com.seldaro.commerce.feature.subscription.viewModel

import androidx.compose.runtime.Stable

import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.subscription.model.BillingInterval
import com.seldaro.core.feature.subscription.model.Subscription
import com.seldaro.core.feature.subscription.model.SubscriptionInvoice
import com.seldaro.core.feature.subscription.model.SubscriptionPlan
import com.seldaro.core.feature.subscription.network.CancelSubscriptionRequest
import com.seldaro.core.feature.subscription.network.CreatePlanRequest
import com.seldaro.core.feature.subscription.network.CreateSubscriptionRequest
import com.seldaro.core.feature.subscription.network.PauseSubscriptionRequest
import com.seldaro.core.feature.subscription.network.ResumeSubscriptionRequest
import com.seldaro.core.feature.subscription.network.RetrieveInvoicesRequest
import com.seldaro.core.feature.subscription.network.RetrievePlansRequest
import com.seldaro.core.feature.subscription.network.RetrieveSubscriptionsRequest
import com.seldaro.core.state.SeldaroSavedState
import com.seldaro.core.state.asMutableStateFlow

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import com.seldaro.commerce.feature.subscription.network.CommerceSubscriptionNetwork
import com.seldaro.core.log.SeldaroLogger

/**
 * ViewModel for managing subscription plans and user subscriptions.
 *
 * Provides state management and operations for browsing subscription plans,
 * subscribing, managing subscriptions, and viewing invoices.
 *
 * **Features:**
 * - Load and display subscription plans from businesses
 * - Create new subscription plans (business side)
 * - Subscribe users to plans
 * - Manage active subscriptions (pause, resume, cancel)
 * - View subscription invoices and payment history
 *
 * **Usage:**
 * ```kotlin
 * val viewModel = SubscriptionViewModel(userId = "user_123")
 *
 * // Load plans for a business
 * viewModel.loadPlans(businessId = "business_456")
 *
 * // Observe plans
 * viewModel.plans.collect { plans ->
 *     // Update UI
 * }
 *
 * // Subscribe to a plan
 * viewModel.subscribe(planId = "plan_789", businessId = "business_456")
 *
 * // Cancel a subscription
 * viewModel.cancelSubscription(subscriptionId = "sub_123")
 *
 * // View invoices
 * viewModel.loadInvoices(subscriptionId = "sub_123")
 * ```
 */
@Stable
class SubscriptionViewModel(
    private val userId: String,
    savedState: SeldaroSavedState = SeldaroSavedState.inMemory()
) : AppViewModel(savedState) {

    companion object {
        private const val TAG = "SubscriptionViewModel"
    }

    // Mutable state flows
    internal val _plans = savedState.asMutableStateFlow("plans", emptyList<SubscriptionPlan>())
    /**
     * Each flow is created through savedState under its string key, so the keys must stay unique
     * within this view model.
     */
    internal val _subscriptions = savedState.asMutableStateFlow("subscriptions", emptyList<Subscription>())
    internal val _invoices = savedState.asMutableStateFlow("invoices", emptyList<SubscriptionInvoice>())
    /**
     * The selected plan and subscription start as null, meaning nothing is selected. They need an
     * explicit serializer because the value itself can be null.
     */
    private val _selectedPlan = savedState.asMutableStateFlowNullable("selectedPlan", SubscriptionPlan.serializer(), null)
    internal val _selectedSubscription = savedState.asMutableStateFlowNullable("selectedSubscription", Subscription.serializer(), null)

    // Public state flows
    val plans: StateFlow<List<SubscriptionPlan>> get() = _plans
    /**
     * The public flows are typed as read-only StateFlow, so outside callers cannot assign through
     * them. All writes go through this class or the internal fields.
     */
    val subscriptions: StateFlow<List<Subscription>> get() = _subscriptions
    val invoices: StateFlow<List<SubscriptionInvoice>> get() = _invoices
    val selectedPlan: StateFlow<SubscriptionPlan?> get() = _selectedPlan
    val selectedSubscription: StateFlow<Subscription?> get() = _selectedSubscription

    // MARK: - Plans

    /**
     * Loads available subscription plans for a business.
     *
     * @param businessId The business ID to load plans for
     */
    fun loadPlans(businessId: String) {
        startLoading()

        val request = RetrievePlansRequest(businessId = businessId)

        scope.launch {
            CommerceSubscriptionNetwork.shared().retrievePlans(request) { response ->
                stopLoading()

                // A failed or null response leaves the previous plans in place instead of clearing
                // them. A null message is logged as the text "null".
                if (response?.status == "SUCCESS" && response.payload != null) {
                    response.payload?.let { payload ->
                        _plans.value = payload.plans
                        SeldaroLogger.d(TAG, "Loaded ${payload.plans.size} plans")
                    }
                } else {
                    SeldaroLogger.e(TAG, "Failed to load plans: ${response?.message}")
                }
            }
        }
    }

    /**
     * Creates a new subscription plan for a business.
     *
     * @param businessId The business ID
     * @param name Plan name
     * @param description Plan description
     * @param price Plan price
     * @param currencyCode Currency code (default: INR)
     * @param billingInterval Billing interval (default: MONTHLY)
     * @param trialDays Number of trial days (default: 0)
     * @param features List of plan features
     * @param maxSubscribers Maximum subscribers allowed
     * @param onSuccess Callback when plan is created
     * @param onError Callback when plan creation fails
     */
    fun createPlan(
        businessId: String,
        name: String,
        description: String = "",
        price: Double,
        currencyCode: String = "INR",
        billingInterval: String = "MONTHLY",
        trialDays: Int = 0,
        features: List<String> = emptyList(),
        maxSubscribers: Int = 0,
        onSuccess: (SubscriptionPlan) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        startLoading()

        // The interval arrives as a string and must equal an enum constant's name exactly, case
        // included; any other value, such as a lower-case spelling, silently becomes MONTHLY
        // rather than failing.
        val request = CreatePlanRequest(
            businessId = businessId,
            name = name,
            description = description,
            price = Money.fromDouble(price),
            currencyCode = currencyCode,
            billingInterval = BillingInterval.entries.find { it.name == billingInterval } ?: BillingInterval.MONTHLY,
            trialDays = trialDays,
            features = features,
            maxSubscribers = maxSubscribers
        )

        scope.launch {
            // The new plan is appended only after the server returns it, so the list never shows a
            // plan without a server id. The append does not check for an existing entry with the
            // same id; a later loadPlans replaces the whole list.
            CommerceSubscriptionNetwork.shared().createPlan(request) { response ->
                stopLoading()

                // The request counts as successful only when status is exactly "SUCCESS" and a
                // plan is present. A success status with no plan is reported through onError with
                // the server message or the fallback text.
                if (response?.status == "SUCCESS" && response.payload?.plan != null) {
                    response.payload?.plan?.let { plan ->
                        _plans.value = _plans.value + plan
                        SeldaroLogger.d(TAG, "Created plan: ${plan.id}")
                        // onSuccess runs after the plans list is updated, so the callback already
                        // sees the new plan in plans.
                        onSuccess(plan)
                    }
                } else {
                    val error = response?.message ?: "Failed to create plan"
                    SeldaroLogger.e(TAG, error)
                    onError(error)
                }
            }
        }
    }

    /**
     * Selects a plan for viewing details or subscribing.
     */
    fun selectPlan(plan: SubscriptionPlan?) {
        // Passing null clears the selection.
        _selectedPlan.value = plan
    }

    // MARK: - Subscriptions

    /**
     * Loads subscriptions for the current user.
     *
     * @param businessId Optional business ID to filter by
     * @param status Optional status to filter by
     */
    fun loadSubscriptions(businessId: String? = null, status: String? = null) {
        startLoading()

        // A null businessId or status is passed through unchanged as "no filter" for that field.
        // The result replaces the whole list, even when an earlier load used different filters.
        val request = RetrieveSubscriptionsRequest(
            userId = userId,
            businessId = businessId,
            status = status
        )

        scope.launch {
            CommerceSubscriptionNetwork.shared().retrieveSubscriptions(request) { response ->
                stopLoading()

                if (response?.status == "SUCCESS" && response.payload != null) {
                    response.payload?.let { payload ->
                        _subscriptions.value = payload.subscriptions
                        SeldaroLogger.d(TAG, "Loaded ${payload.subscriptions.size} subscriptions")
                    }
                } else {
                    SeldaroLogger.e(TAG, "Failed to load subscriptions: ${response?.message}")
                }
            }
        }
    }

    /**
     * Subscribes the user to a plan.
     *
     * @param planId The plan ID to subscribe to
     * @param businessId The business ID
     * @param paymentMethodId Optional payment method ID
     * @param onSuccess Callback when subscription is successful
     * @param onError Callback when subscription fails
     */
    fun subscribe(
        planId: String,
        businessId: String,
        paymentMethodId: String = "",
        onSuccess: (Subscription) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        startLoading()

        // An empty paymentMethodId, the default, is sent as is. Choosing a method is left to the
        // server.
        val request = CreateSubscriptionRequest(
            planId = planId,
            userId = userId,
            businessId = businessId,
            paymentMethodId = paymentMethodId
        )

        scope.launch {
            CommerceSubscriptionNetwork.shared().createSubscription(request) { response ->
                stopLoading()

                if (response?.status == "SUCCESS" && response.payload?.subscription != null) {
                    response.payload?.subscription?.let { subscription ->
                        _subscriptions.value = _subscriptions.value + subscription
                        SeldaroLogger.d(TAG, "Subscribed: ${subscription.id}")
                        onSuccess(subscription)
                    }
                } else {
                    val error = response?.message ?: "Failed to subscribe"
                    SeldaroLogger.e(TAG, error)
                    onError(error)
                }
            }
        }
    }

    /**
     * Cancels a subscription.
     *
     * @param subscriptionId The subscription ID to cancel
     * @param cancelAtPeriodEnd If true, cancels at end of billing period (default: true)
     * @param onSuccess Callback when cancelled successfully
     * @param onError Callback when cancellation fails
     */
    fun cancelSubscription(
        subscriptionId: String,
        cancelAtPeriodEnd: Boolean = true,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        startLoading()

        // With cancelAtPeriodEnd true, which is the default, the request asks for the cancellation
        // to take effect when the billing period ends rather than immediately.
        val request = CancelSubscriptionRequest(
            subscriptionId = subscriptionId,
            userId = userId,
            cancelAtPeriodEnd = cancelAtPeriodEnd
        )

        scope.launch {
            CommerceSubscriptionNetwork.shared().cancelSubscription(request) { response ->
                stopLoading()

                if (response?.status == "SUCCESS" && response.payload?.subscription != null) {
                    response.payload?.subscription?.let { updated ->
                        _subscriptions.value = _subscriptions.value.map {
                            // Entries are matched on the requested id, not on the returned
                            // subscription's id. If no entry matches, the list is unchanged, and
                            // the list keeps its order and length.
                            if (it.id == subscriptionId) updated else it
                        }
                        // The selected subscription is replaced only when it is the one that was
                        // cancelled, so an open detail view shows the new state without
                        // reselecting it.
                        if (_selectedSubscription.value?.id == subscriptionId) {
                            _selectedSubscription.value = updated
                        }
                        SeldaroLogger.d(TAG, "Cancelled subscription: $subscriptionId")
                        onSuccess()
                    }
                } else {
                    val error = response?.message ?: "Failed to cancel subscription"
                    SeldaroLogger.e(TAG, error)
                    onError(error)
                }
            }
        }
    }

    /**
     * Pauses a subscription.
     *
     * @param subscriptionId The subscription ID to pause
     * @param onSuccess Callback when paused successfully
     * @param onError Callback when pause fails
     */
    fun pauseSubscription(
        subscriptionId: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        startLoading()

        val request = PauseSubscriptionRequest(
            subscriptionId = subscriptionId,
            userId = userId
        )

        scope.launch {
            CommerceSubscriptionNetwork.shared().pauseSubscription(request) { response ->
                stopLoading()

                if (response?.status == "SUCCESS" && response.payload?.subscription != null) {
                    response.payload?.subscription?.let { updated ->
                        _subscriptions.value = _subscriptions.value.map {
                            // Follows the same replace-by-requested-id rule as cancellation.
                            if (it.id == subscriptionId) updated else it
                        }
                        if (_selectedSubscription.value?.id == subscriptionId) {
                            _selectedSubscription.value = updated
                        }
                        SeldaroLogger.d(TAG, "Paused subscription: $subscriptionId")
                        onSuccess()
                    }
                } else {
                    val error = response?.message ?: "Failed to pause subscription"
                    SeldaroLogger.e(TAG, error)
                    onError(error)
                }
            }
        }
    }

    /**
     * Resumes a paused subscription.
     *
     * @param subscriptionId The subscription ID to resume
     * @param onSuccess Callback when resumed successfully
     * @param onError Callback when resume fails
     */
    fun resumeSubscription(
        subscriptionId: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        startLoading()

        val request = ResumeSubscriptionRequest(
            subscriptionId = subscriptionId,
            userId = userId
        )

        scope.launch {
            CommerceSubscriptionNetwork.shared().resumeSubscription(request) { response ->
                stopLoading()

                if (response?.status == "SUCCESS" && response.payload?.subscription != null) {
                    response.payload?.subscription?.let { updated ->
                        _subscriptions.value = _subscriptions.value.map {
                            // Follows the same replace-by-requested-id rule as cancellation.
                            if (it.id == subscriptionId) updated else it
                        }
                        if (_selectedSubscription.value?.id == subscriptionId) {
                            _selectedSubscription.value = updated
                        }
                        SeldaroLogger.d(TAG, "Resumed subscription: $subscriptionId")
                        onSuccess()
                    }
                } else {
                    val error = response?.message ?: "Failed to resume subscription"
                    SeldaroLogger.e(TAG, error)
                    onError(error)
                }
            }
        }
    }

    /**
     * Selects a subscription for viewing details.
     */
    fun selectSubscription(subscription: Subscription?) {
        // Passing null clears the selection. The value is a caller-supplied copy and is not
        // checked against subscriptions.
        _selectedSubscription.value = subscription
    }

    // MARK: - Invoices

    /**
     * Loads subscription invoices.
     *
     * @param subscriptionId Optional subscription ID to filter by
     * @param businessId Optional business ID to filter by
     */
    fun loadInvoices(subscriptionId: String? = null, businessId: String? = null) {
        startLoading()

        // Invoices are always scoped to this user. The result replaces any invoices loaded
        // earlier, including those loaded for a different subscription.
        val request = RetrieveInvoicesRequest(
            subscriptionId = subscriptionId,
            userId = userId,
            businessId = businessId
        )

        scope.launch {
            CommerceSubscriptionNetwork.shared().retrieveInvoices(request) { response ->
                stopLoading()

                if (response?.status == "SUCCESS" && response.payload != null) {
                    response.payload?.let { payload ->
                        _invoices.value = payload.invoices
                        SeldaroLogger.d(TAG, "Loaded ${payload.invoices.size} invoices")
                    }
                } else {
                    SeldaroLogger.e(TAG, "Failed to load invoices: ${response?.message}")
                }
            }
        }
    }

    /**
     * Checks if user has an active or trial subscription to a plan.
     */
    fun hasActiveSubscription(planId: String): Boolean {
        // Reads the current snapshot only. Before loadSubscriptions succeeds the list is empty and
        // this returns false. Status must be exactly "ACTIVE" or "TRIAL"; any other value,
        // including a different case, counts as inactive.
        return _subscriptions.value.any {
            it.planId == planId && (it.status == "ACTIVE" || it.status == "TRIAL")
        }
    }
}
