/*
 * A currency's symbol and code, with a separate mutable id.
 */
package com.seldaro.core.feature.currency.model

import kotlinx.serialization.Serializable

@Serializable
data class Currency(val symbol: String = "", val code: String = "") {
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it.
     */
    var id: String = ""
}
