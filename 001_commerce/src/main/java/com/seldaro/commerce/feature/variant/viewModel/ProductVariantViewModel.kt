/*
 * Keeps one product's variants and variant groups in step with the server. Each action sets the
 * loading state, makes one network call and clears loading inside the callback. It then either
 * reports false through its completion, or launches a coroutine that updates the handler's
 * repository and then reports true. State is read back from that same repository, so the view
 * model keeps no copies of its own.
 */
package com.seldaro.commerce.feature.variant.viewModel

import com.seldaro.commerce.feature.variant.handler.ProductVariantHandler
import com.seldaro.commerce.feature.variant.network.ProductVariantNetwork
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.variant.model.ProductVariant
import com.seldaro.core.feature.variant.model.VariantGroup
import com.seldaro.core.feature.variant.model.VariantOption
import com.seldaro.core.feature.variant.network.BulkCreateProductVariantRequest
import com.seldaro.core.feature.variant.network.CreateVariantGroupRequest
import com.seldaro.core.feature.variant.network.DeleteProductVariantRequest
import com.seldaro.core.feature.variant.network.RetrieveProductVariantRequest
import com.seldaro.core.feature.variant.network.RetrieveVariantGroupRequest
import com.seldaro.core.feature.variant.network.UpdateProductVariantRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The variants of one product: loads its option groups and variants, adds a group, creates a
 * variant for each combination of the groups' values that has none yet, edits and deletes
 * variants. Results go into the handler's repository; completions run after it is updated.
 */
class ProductVariantViewModel(
    val productId: String,
    val business: Business,
    val handler: ProductVariantHandler = ProductVariantHandler.shared(),
) : AppViewModel() {

    /**
     * Both getters resolve again on every access: the network from its shared(), and the
     * repository from whatever the handler holds at that moment.
     */
    private val network get() = ProductVariantNetwork.shared()
    private val repository get() = handler.repository

    val allVariants: StateFlow<List<ProductVariant>> get() = repository.allVariants
    val allGroups: StateFlow<List<VariantGroup>> get() = repository.allGroups
    val selectedVariant: StateFlow<ProductVariant> get() = repository.selectedVariant

    init {
        // This overwrites any view model the handler pointed at before, which matters when several
        // view models use the default shared handler.
        handler.viewModel = this
    }

    fun loadVariants(completion: (Boolean) -> Unit = {}) {
        startLoading()
        scope.launch {
            network.retrieveVariants(RetrieveProductVariantRequest(productId, business.id)) { response ->
                stopLoading()
                val payload = response?.payload
                // A null response or a null payload counts as failure. Otherwise the callback,
                // which is not a suspend lambda, launches a coroutine to emit the list and only
                // then calls completion(true).
                if (payload == null) failed("loadVariants", completion)
                else scope.launch { repository.emitAllVariantsState(payload); completion(true) }
            }
        }
    }

    fun loadGroups(completion: (Boolean) -> Unit = {}) {
        startLoading()
        scope.launch {
            network.retrieveGroups(RetrieveVariantGroupRequest(productId, business.id)) { response ->
                stopLoading()
                val payload = response?.payload
                if (payload == null) failed("loadGroups", completion)
                else scope.launch { repository.emitAllGroupsState(payload); completion(true) }
            }
        }
    }

    fun addGroup(name: String, values: List<String>, completion: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            network.createGroup(CreateVariantGroupRequest(productId, name, values, business.id)) { response ->
                stopLoading()
                val payload = response?.payload
                // A missing payload also gives a null id, so once this check passes, payload!!
                // below cannot throw. The new group is appended to the list as it stands when the
                // reply arrives.
                if (payload?.id.isNullOrEmpty()) failed("addGroup", completion)
                else scope.launch { repository.emitAllGroupsState(allGroups.value + payload!!); completion(true) }
            }
        }
    }

    /** Creates, at [price], a variant for every combination of the groups' values that has none yet. */
    fun generateVariants(price: Money, completion: (Boolean) -> Unit) {
        // Keeps only those combinations, built by the handler from the current groups, that no
        // existing variant matches.
        val missing = handler.generateCombinations(allGroups.value)
            .filter { handler.findVariantByOptions(allVariants.value, it) == null }
        // With nothing missing it reports success at once, with no request and no loading state.
        if (missing.isEmpty()) return completion(true)
        // Each SKU joins the product id and each option value with hyphens. For example, product
        // "p1" with options Red and M gets "p1-Red-M".
        val variants = missing.map { options ->
            ProductVariant(
                productId = productId,
                sku = (listOf(productId) + options.map { it.value }).joinToString("-"),
                options = options,
                price = price,
                businessId = business.id,
            )
        }
        startLoading()
        scope.launch {
            network.bulkCreateVariants(BulkCreateProductVariantRequest(productId, variants)) { response ->
                stopLoading()
                val payload = response?.payload
                if (payload == null) failed("generateVariants", completion)
                else scope.launch { repository.emitAllVariantsState(allVariants.value + payload); completion(true) }
            }
        }
    }

    fun updateVariant(request: UpdateProductVariantRequest, completion: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            network.updateVariant(request) { response ->
                stopLoading()
                val payload = response?.payload
                if (payload?.id.isNullOrEmpty()) failed("updateVariant", completion)
                else scope.launch {
                    // The updated variant replaces the entry with the same id. If it is also the
                    // selected variant, the selection is refreshed too, so both flows show the new
                    // data before completion runs.
                    repository.emitAllVariantsState(allVariants.value.map { if (it.id == payload!!.id) payload else it })
                    if (selectedVariant.value.id == payload!!.id) repository.emitSelectedVariantState(payload)
                    completion(true)
                }
            }
        }
    }

    fun deleteVariant(id: String, completion: (Boolean) -> Unit) {
        startLoading()
        scope.launch {
            network.deleteVariant(DeleteProductVariantRequest(id)) { response ->
                stopLoading()
                // On success the variant is removed locally by the id that was requested, not by
                // anything taken from the response.
                if (response?.status != "SUCCESS") failed("deleteVariant", completion)
                else scope.launch { repository.emitAllVariantsState(allVariants.value.filter { it.id != id }); completion(true) }
            }
        }
    }

    /** Selects the variant with exactly [options]; null (and no change) when there is none. */
    suspend fun selectByOptions(options: List<VariantOption>): ProductVariant? =
        handler.findVariantByOptions(allVariants.value, options)?.also { repository.emitSelectedVariantState(it) }

    /**
     * Every failure path ends here: it logs under the caller's name and reports false.
     */
    private fun failed(fn: String, completion: (Boolean) -> Unit) {
        SeldaroLogger.e("ProductVariantViewModel", "$fn: null response or payload")
        completion(false)
    }
}
