/*
 * Runs the product-category flow against the test backend that TestStart brings up. One view model
 * creates and renames a category. A second view model reloads the renamed category from storage.
 * The shared handler keeps a navigation selection. The category is then deleted twice. The fixed
 * delays give asynchronous loads time to publish into view-model state before the assertions read
 * it.
 */
package com.seldaro.commerce.feature.inventory.productCategory

import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.inventory.productCategory.handler.ProductCategoryHandler
import com.seldaro.commerce.feature.inventory.productCategory.viewModel.ProductCategoryViewModel
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class ProductCategoryJobTest {
    /**
     * Kotlin runs this init block before the property initializer below, so the backend and the
     * shared business exist when the view model is built.
     */
    init { TestStart.ensure() }

    private val viewModel = ProductCategoryViewModel(business = BusinessHandler.shared().business.value)

    @Test
    fun `categories are created, renamed, listed, selected and deleted through the backend`() = runBlocking {
        assertTrue(awaitCallback { viewModel.createNewCategory("Cat Tools", it) })
        val tools = viewModel.allCategory.value.first { it.name == "Cat Tools" }
        assertTrue(awaitCallback { viewModel.updateCategory("Cat Hand tools", tools.id, it) })

        // A separate instance shows the rename reached storage, not only the first view model's
        // list.
        val fresh = ProductCategoryViewModel(business = BusinessHandler.shared().business.value)
        fresh.retrieve()
        delay(300)
        assertTrue(fresh.allCategory.value.any { it.id == tools.id && it.name == "Cat Hand tools" })

        ProductCategoryHandler.shared().selectCategoryForNavigation(tools)
        assertEquals(tools.id, ProductCategoryHandler.shared().getSelectedCategoryForNavigation()?.id)

        assertTrue(awaitCallback { viewModel.deleteCategory(tools.id, it) })
        // Deleting an id that is already gone reports false through the callback.
        assertFalse(awaitCallback { viewModel.deleteCategory(tools.id, it) })
        assertTrue(viewModel.allCategory.value.none { it.id == tools.id })
        // The local table no longer holds it either.
        viewModel.setSelectedCategory(tools.id)
        // The pause lets the selection lookup finish. With no row found, the banner selection
        // stays null.
        delay(200)
        assertNull(viewModel.selectedBannerCategory.value)
    }
}
