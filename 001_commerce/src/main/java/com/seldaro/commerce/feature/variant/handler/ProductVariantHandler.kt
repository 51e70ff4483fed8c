/*
 * Builds every option combination from variant groups, filters and matches variants by their
 * options, and sums up price and stock. Each method works only on the lists passed in and matches
 * option names case-insensitively. The handler and its repository are both resolved through Koin.
 */
package com.seldaro.commerce.feature.variant.handler

import com.seldaro.commerce.feature.variant.repository.ProductVariantRepository
import com.seldaro.commerce.feature.variant.viewModel.ProductVariantViewModel
import com.seldaro.core.feature.variant.model.ProductVariant
import com.seldaro.core.feature.variant.model.VariantGroup
import com.seldaro.core.feature.variant.model.VariantOption
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

/**
 * Handler for variant business logic.
 */
class ProductVariantHandler : DomainHandler<ProductVariantViewModel>() {
    /**
     * Resolved from the Koin root scope when the handler is built, so a definition must be
     * registered first.
     */
    val repository: ProductVariantRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    // ── Combination matrix ────────────────────────────────────────────

    /**
     * Generate all possible [List] combinations from variant groups.
     * e.g. groups: [Size(S,M), Color(Red,Blue)] → 4 combinations.
     */
    fun generateCombinations(groups: List<VariantGroup>): List<List<VariantOption>> {
        // Without this early return, the fold would give one empty combination.
        if (groups.isEmpty()) return emptyList()
        val keyValuePairs = groups.map { group ->
            group.values.map { value -> VariantOption(group.name, value) }
        }
        // Starts from one empty combination and appends each group's options to every combination
        // so far, so Size(S,M) then Color(Red,Blue) gives S+Red, S+Blue, M+Red, M+Blue in that
        // order. A group with no values empties the whole result.
        return keyValuePairs.fold(listOf(listOf())) { combinations, pairs ->
            combinations.flatMap { combo ->
                pairs.map { pair -> combo + pair }
            }
        }
    }

    // ── Query helpers ─────────────────────────────────────────────────

    fun filterByOption(
        variants: List<ProductVariant>,
        optionName: String,
        optionValue: String,
    ): List<ProductVariant> = variants.filter { variant ->
        variant.options.any {
            it.name.equals(optionName, ignoreCase = true) &&
                    it.value.equals(optionValue, ignoreCase = true)
        }
    }

    fun filterActive(variants: List<ProductVariant>): List<ProductVariant> =
        variants.filter { it.isActive }

    /**
     * A quantity of zero or less counts as out of stock.
     */
    fun filterInStock(variants: List<ProductVariant>): List<ProductVariant> =
        variants.filter { it.quantity > 0 }

    fun findVariantByOptions(
        variants: List<ProductVariant>,
        selectedOptions: List<VariantOption>,
    ): ProductVariant? {
        val selected = selectedOptions
            .map { it.name.lowercase() to it.value.lowercase() }
            .toSet()

        // Compares sets of options, so order is ignored but the match must be exact: a variant
        // with an extra option never matches a shorter selection.
        return variants.firstOrNull { variant ->
            variant.options
                .map { it.name.lowercase() to it.value.lowercase() }
                .toSet() == selected
        }
    }

    /**
     * Values keep their stored casing and distinct is case-sensitive, so Red and red both appear,
     * in first-seen order.
     */
    fun availableValuesForOption(
        variants: List<ProductVariant>,
        optionName: String,
    ): List<String> =
        variants
            .flatMap { it.options }
            .filter { it.name.equals(optionName, ignoreCase = true) }
            .map { it.value }
            .distinct()

    // ── Price helpers ─────────────────────────────────────────────────

    /**
     * Returns the (minPrice, maxPrice) price range across all variants,
     * converted to Double.
     */
    fun priceRange(variants: List<ProductVariant>): Pair<Double, Double> {
        // An empty list gives a zero range instead of the exception that min() would throw.
        if (variants.isEmpty()) return 0.0 to 0.0
        val prices = variants.map { it.price }
        return prices.min().toDouble() to prices.max().toDouble()
    }

    fun totalStock(variants: List<ProductVariant>): Long = variants.sumOf { it.quantity }

    companion object {
        fun shared(): ProductVariantHandler = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }
}
