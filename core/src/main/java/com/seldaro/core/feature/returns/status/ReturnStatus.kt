/*
 * Return states that kotlinx.serialization writes by constant name, so renaming a constant changes
 * its wire value.
 */
package com.seldaro.core.feature.returns.status

import kotlinx.serialization.Serializable

@Serializable
enum class ReturnStatus { REQUESTED, APPROVED, SHIPPED_BACK, RECEIVED, REJECTED, REFUNDED }
