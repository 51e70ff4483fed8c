// Part of the backend stand-in: the ops that need an answer of another shape than the generic
// handling gives. Each rule works on the stored records; none answers a fixed value.
package com.seldaro.stubs.backend

import com.seldaro.stubs.backend.rules.paymentRules
import com.seldaro.stubs.backend.rules.promotionAndPricingRules

object StubRules {
    val all: Map<String, (StubCall) -> StubReply> = mapOf<String, (StubCall) -> StubReply>() +
        paymentRules +
        com.seldaro.stubs.backend.rules.warehousingRules +
        com.seldaro.stubs.backend.rules.catalogueRules +
        com.seldaro.stubs.backend.rules.notificationRules +
        com.seldaro.stubs.backend.rules.sourcingAndProductStructureRules +
        com.seldaro.stubs.backend.rules.moneyRules.mapKeys { it.key.uppercase() } +
        com.seldaro.stubs.backend.rules.promotionAndPricingRules +
        com.seldaro.stubs.backend.rules.orderAndCheckoutRules +
        com.seldaro.stubs.backend.rules.orderExtrasRules +
        com.seldaro.stubs.backend.rules.storeDocumentAndPolicyRules +
        com.seldaro.stubs.backend.rules.storeOperationRules +
        com.seldaro.stubs.backend.rules.storeSetupRules
}
