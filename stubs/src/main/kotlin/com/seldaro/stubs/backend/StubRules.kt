// Part of the backend stand-in: the ops that need an answer of another shape than the generic
// handling gives. Each rule works on the stored records; none answers a fixed value.
package com.seldaro.stubs.backend

import com.seldaro.stubs.backend.rules.groupGRules
import com.seldaro.stubs.backend.rules.groupIRules

object StubRules {
    val all: Map<String, (StubCall) -> StubReply> = mapOf<String, (StubCall) -> StubReply>() +
        groupGRules +
        com.seldaro.stubs.backend.rules.groupCRules +
        com.seldaro.stubs.backend.rules.groupBRules +
        com.seldaro.stubs.backend.rules.groupJRules +
        com.seldaro.stubs.backend.rules.groupDRules +
        com.seldaro.stubs.backend.rules.groupHRules.mapKeys { it.key.uppercase() } +
        com.seldaro.stubs.backend.rules.groupIRules +
        com.seldaro.stubs.backend.rules.groupERules +
        com.seldaro.stubs.backend.rules.groupFRules +
        com.seldaro.stubs.backend.rules.groupL1Rules +
        com.seldaro.stubs.backend.rules.groupL2Rules +
        com.seldaro.stubs.backend.rules.groupKRules
}
