/*
 * Checks the platform handler against records written straight to the backend with seed. Two
 * platforms are stored, fetchAll fills the repository's platform list, and findById sets the
 * selected platform, or sets it back to null for an id the backend does not hold.
 */
package com.seldaro.commerce.feature.platform

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.eventually
import com.seldaro.commerce.feature.platform.handler.PlatformHandler
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class PlatformJobTest {
    init { TestStart.ensure() }

    private val handler = PlatformHandler.shared()
    private val repository = handler.getRepository()

    @Test
    fun `platforms are fetched and one is found by id, an unknown id clears the selection`() = runBlocking {
        seed("platform", """{"id":"web","name":"Web shop"}""")
        seed("platform", """{"id":"pos","name":"Point of sale"}""")
        handler.fetchAll()
        eventually { repository.platforms.value.size >= 2 }
        assertEquals(setOf("web", "pos"), repository.platforms.value.map { it.id }.toSet())

        handler.findById("pos")
        eventually { repository.selectedPlatform.value != null }
        assertEquals("Point of sale", repository.selectedPlatform.value?.name)

        // A platform is still selected from the step before, so waiting for null shows that the
        // unknown id cleared the selection, not that nothing was ever selected.
        handler.findById("none")
        eventually { repository.selectedPlatform.value == null }
        assertNull(repository.selectedPlatform.value)
    }
}
