/*
 * Drives sub-category work through two view models over one business. ProductCategoryViewModel
 * creates two categories and selects one. ProductSubCategoryViewModel then creates a sub-category
 * under that selection, moves it to the other category, reloads by category and deletes it. The
 * order matters: the selection must be made before createNewSubCategory. loadForCategoryStorage
 * must run before getAllSubCategoryForCategory is read, and each reload is followed by a delay so
 * its result has landed.
 */
package com.seldaro.commerce.feature.inventory.productSubCategory

import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.inventory.productCategory.viewModel.ProductCategoryViewModel
import com.seldaro.commerce.feature.inventory.productSubCategory.viewModel.ProductSubCategoryViewModel
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class ProductSubCategoryJobTest {
    init { TestStart.ensure() }

    private val business = BusinessHandler.shared().business.value
    private val categories = ProductCategoryViewModel(business = business)
    private val viewModel = ProductSubCategoryViewModel(business)

    @Test
    fun `sub-categories are created under the selected category, moved, found by category and deleted`() = runBlocking {
        assertTrue(awaitCallback { categories.createNewCategory("Sub Kitchen", it) })
        assertTrue(awaitCallback { categories.createNewCategory("Sub Garden", it) })
        val kitchen = categories.allCategory.value.first { it.name == "Sub Kitchen" }
        val garden = categories.allCategory.value.first { it.name == "Sub Garden" }
        // The short delay lets the selection take effect before creation; the parent-id assertion
        // below confirms the new sub-category took kitchen as its category.
        categories.selectCategory(kitchen)
        delay(100)

        assertTrue(awaitCallback { viewModel.createNewSubCategory("Sub Pans", it) })
        val pans = viewModel.getAllSubCategory().value.first { it.name == "Sub Pans" }
        assertEquals(kitchen.id, pans.productCategoryId)
        // update takes the target category object, so this moves the sub-category from kitchen to
        // garden while keeping its name.
        assertTrue(awaitCallback { viewModel.update("Sub Pans", pans.id, garden, it) })
        viewModel.loadForCategoryStorage(garden.id)
        delay(200)
        assertEquals(listOf(pans.id), viewModel.getAllSubCategoryForCategory().value.map { it.id })

        assertTrue(awaitCallback { viewModel.deleteSubCategory(pans.id, it) })
        // A second delete of the same id reports false.
        assertFalse(awaitCallback { viewModel.deleteSubCategory(pans.id, it) })
        // Reloading garden after deletion shows the stored list for that category is empty, not
        // just that a cached list changed.
        viewModel.loadForCategoryStorage(garden.id)
        delay(200)
        assertTrue(viewModel.getAllSubCategoryForCategory().value.isEmpty())
    }
}
