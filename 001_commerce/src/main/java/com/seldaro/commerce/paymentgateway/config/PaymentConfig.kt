package com.seldaro.commerce.paymentgateway.config

import com.seldaro.commerce.paymentgateway.provider.PaymentProvider

/**
 * Global payment configuration singleton.
 */
object PaymentConfig {

    /**
     * detectTestMode does not set this flag; callers must assign it themselves.
     */
    var isTestMode: Boolean = false
    var activeProvider: PaymentProvider? = null

    private val testPrefixes = listOf(
        "rzp_test_",    // Razorpay test key
        "sk_test_",     // Stripe test secret
        "pk_test_",     // Stripe test publishable
        "rk_test_",     // Stripe restricted test
        "whsec_test_",
        "TEST_",
        "PHONEPE_TEST_",
        "payu_test_",
        "TEST-AQ",
        "TEST-",
    )

    /**
     * Returns true if [apiKey] starts with one of the known test/sandbox prefixes (case-insensitive).
     */
    fun detectTestMode(apiKey: String): Boolean {
        // Keys under 10 characters never count as test keys, even with a matching prefix:
        // "TEST-1234" has 9 characters and returns false.
        if (apiKey.length < 10) return false
        // Matching ignores case, and any single hit returns true, so the order of testPrefixes
        // does not change the result.
        return testPrefixes.any { apiKey.startsWith(it, ignoreCase = true) }
    }

    /** Reset all state. */
    fun reset() {
        // Restores the same defaults the properties start with, so no provider is active after a
        // reset.
        isTestMode = false
        activeProvider = null
    }
}
