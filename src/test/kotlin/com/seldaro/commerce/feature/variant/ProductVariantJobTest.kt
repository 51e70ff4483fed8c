/*
 * Drives the variant feature end to end through ProductVariantViewModel, and tests the shared
 * ProductVariantHandler's helpers directly. The first test builds groups, generates variants twice
 * and edits one. It then reads everything back through a second view model for the same product
 * id, so the checks see what was stored, not what the first view model holds in memory. The other
 * two tests call the handler on lists built in place.
 */
package com.seldaro.commerce.feature.variant

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.variant.handler.ProductVariantHandler
import com.seldaro.commerce.feature.variant.viewModel.ProductVariantViewModel
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.variant.model.ProductVariant
import com.seldaro.core.feature.variant.model.VariantGroup
import com.seldaro.core.feature.variant.model.VariantOption
import com.seldaro.core.feature.variant.network.UpdateProductVariantRequest
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ProductVariantJobTest {
    /**
     * Initializers and init blocks run in source order, so setup finishes before handler below
     * calls shared().
     */
    init { TestStart.ensure() }

    private val handler = ProductVariantHandler.shared()
    private fun option(name: String, value: String) = VariantOption(name, value)

    @Test
    fun `a variant is made for each combination once, and edits reach the stored list`() = runBlocking {
        val business = Business(id = "var-biz")
        val vm = ProductVariantViewModel("mug-1", business)
        assertTrue(awaitCallback { vm.addGroup("Size", listOf("S", "M", "L"), it) })
        assertTrue(awaitCallback { vm.addGroup("Color", listOf("Red", "Blue"), it) })
        // This runs a second time on purpose: the count of 6 checked later (3 sizes × 2 colours)
        // shows that a rerun adds no duplicate combinations.
        assertTrue(awaitCallback { vm.generateVariants(Money.fromDouble(10.0), it) })
        assertTrue(awaitCallback { vm.generateVariants(Money.fromDouble(10.0), it) })
        // The names and values differ in case and order from the groups ("color"/"RED",
        // "Size"/"l"), yet this must find the L/Red variant.
        val lRed = vm.selectByOptions(listOf(option("color", "RED"), option("Size", "l")))!!
        // The price becomes 12.5 and the quantity 4. The in-stock check below expects this to be
        // the only variant with stock.
        assertTrue(awaitCallback { vm.updateVariant(UpdateProductVariantRequest(lRed.id!!, Money.fromDouble(12.5), 4), it) })
        // The selected variant must show the new price right after the update, not only the list.
        assertEquals(Money.fromDouble(12.5), vm.selectedVariant.value.price)

        val fresh = ProductVariantViewModel("mug-1", business)
        assertTrue(awaitCallback { fresh.loadVariants(it) })
        assertTrue(awaitCallback { fresh.loadGroups(it) })
        assertEquals(6, fresh.allVariants.value.size)
        // priceRange gives (min, max) as doubles. Five variants keep the generated 10.0 and the
        // edited one has 12.5.
        assertEquals(10.0 to 12.5, handler.priceRange(fresh.allVariants.value))
        // The SKU is the product id, size and colour joined by dashes, in group order, whatever
        // order the lookup used.
        assertEquals(listOf("mug-1-L-Red"), handler.filterInStock(fresh.allVariants.value).map { it.sku })
        // An unknown id reports false instead of throwing.
        assertFalse(awaitCallback { fresh.deleteVariant("no-such", it) })
    }

    @Test
    fun `combinations multiply the groups, and an empty group or no group gives none`() {
        // Combinations form a cartesian product in group order, with the first group varying
        // slowest: S/M × Red/Blue gives S/Red, S/Blue, M/Red, M/Blue.
        val size = VariantGroup(name = "Size", values = listOf("S", "M"))
        val color = VariantGroup(name = "Color", values = listOf("Red", "Blue"))
        assertEquals(
            listOf("S/Red", "S/Blue", "M/Red", "M/Blue"),
            handler.generateCombinations(listOf(size, color)).map { c -> c.joinToString("/") { it.value } },
        )
        // Fit is built without values, which empties the whole product instead of being skipped.
        assertEquals(emptyList(), handler.generateCombinations(listOf(size, VariantGroup(name = "Fit"))))
        // No groups at all gives an empty list, not one empty combination.
        assertEquals(emptyList(), handler.generateCombinations(emptyList()))
    }

    @Test
    fun `lookups ignore option case and order but need the exact set, values keep their case`() {
        val a = ProductVariant(id = "a", options = listOf(option("Size", "S"), option("Color", "Red")), price = Money.fromDouble(5.0), quantity = 2)
        val b = ProductVariant(id = "b", options = listOf(option("size", "M"), option("color", "red")), quantity = 0, isActive = false)
        val variants = listOf(a, b)
        // Names and values match without regard to case or order, so COLOR=red plus size=s finds
        // a.
        assertEquals("a", handler.findVariantByOptions(variants, listOf(option("COLOR", "red"), option("size", "s")))?.id)
        // A subset of a's options finds nothing; the option set must be equal, not merely
        // contained.
        assertNull(handler.findVariantByOptions(variants, listOf(option("Size", "S"))))
        assertEquals(listOf("a", "b"), handler.filterByOption(variants, "COLOR", "RED").map { it.id })
        // Values come back as stored and in variant order, so Red and red stay two entries.
        assertEquals(listOf("Red", "red"), handler.availableValuesForOption(variants, "color"))
        assertEquals(listOf("a"), handler.filterActive(variants).map { it.id })
        // totalStock sums quantities as a Long, 2 + 0, counting the inactive b.
        assertEquals(2L, handler.totalStock(variants))
        // An empty list gives 0.0 to 0.0 instead of failing on min or max.
        assertEquals(0.0 to 0.0, handler.priceRange(emptyList()))
    }
}
