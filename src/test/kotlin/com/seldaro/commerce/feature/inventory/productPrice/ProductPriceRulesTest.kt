/*
 * Checks the rule isProductPriceSuccessBody applies to a parsed JSON body: it needs a non-blank
 * _id, and a FAILED status rejects the body even when an id is present.
 */
package com.seldaro.commerce.feature.inventory.productPrice

import com.seldaro.commerce.feature.inventory.productPrice.network.ProductPriceNetwork
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class ProductPriceRulesTest {
    /**
     * Parses raw JSON text into an object so each case can be written as a literal.
     */
    private fun body(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    @Test
    fun `a price body counts as saved only with an id and no failed status`() {
        assertTrue(ProductPriceNetwork.isProductPriceSuccessBody(body("""{"_id":"p1"}""")))
        assertTrue(ProductPriceNetwork.isProductPriceSuccessBody(body("""{"status":"SUCCESS","_id":"p1"}""")))
        assertFalse(ProductPriceNetwork.isProductPriceSuccessBody(body("""{"status":"FAILED","_id":"p1"}""")))
        assertFalse(ProductPriceNetwork.isProductPriceSuccessBody(body("""{"status":"SUCCESS"}""")))
        // An id of only spaces counts as missing, so it fails the same way an absent id does.
        assertFalse(ProductPriceNetwork.isProductPriceSuccessBody(body("""{"_id":"  "}""")))
    }
}
