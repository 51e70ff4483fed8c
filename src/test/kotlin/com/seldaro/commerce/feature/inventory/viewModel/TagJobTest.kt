/*
 * Drives TagViewModel against the test backend. A tag is created, updated with a new name and
 * description, and deleted, and a second delete then reports false. By the time each callback
 * result is checked, allTag already reflects the change.
 */
package com.seldaro.commerce.feature.inventory.viewModel

import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.inventory.viewModel.tag.TagViewModel
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class TagJobTest {
    init { TestStart.ensure() }

    private val viewModel = TagViewModel(BusinessHandler.shared().business.value)

    @Test
    fun `tags are created, updated and deleted through the backend`() = runBlocking {
        assertTrue(awaitCallback { viewModel.createNewTag("Tag Organic", "No pesticides", it) })
        val organic = viewModel.allTag.value.first { it.name == "Tag Organic" }
        assertTrue(awaitCallback { viewModel.updateTag("Tag Organic+", organic.id!!, "Certified", it) })
        // Only the new description is asserted; the changed name is not checked.
        assertEquals("Certified", viewModel.allTag.value.first { it.id == organic.id }.description)
        assertTrue(awaitCallback { viewModel.deleteTag(organic.id!!, it) })
        // Deleting an already removed tag reports false.
        assertFalse(awaitCallback { viewModel.deleteTag(organic.id!!, it) })
        assertTrue(viewModel.allTag.value.none { it.id == organic.id })

        // With a tag still listed, loading again reads only the local table, which no longer holds
        // the deleted one.
        assertTrue(awaitCallback { viewModel.createNewTag("Tag Local", "Kept", it) })
        viewModel.fetchAllTag()
        // The delay gives fetchAllTag time to finish before allTag is read.
        delay(200)
        assertTrue(viewModel.allTag.value.none { it.id == organic.id })
    }
}
