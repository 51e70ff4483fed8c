package com.seldaro.commerce.feature.platform

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.platform.handler.PlatformHandler
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** Stores [json] on the stand-in under [resource] (input for read-only features). */
fun seed(resource: String, json: String) =
    TestStart.ensure().create(resource, Json.parseToJsonElement(json) as JsonObject)

/** Waits until [check] holds, up to two seconds. */
suspend fun waitFor(check: () -> Boolean) {
    repeat(40) { if (check()) return; delay(50) }
}

class PlatformJobTest {
    init { TestStart.ensure() }

    private val handler = PlatformHandler.shared()
    private val repository = handler.getRepository()

    @Test
    fun `platforms are fetched and one is found by id, an unknown id clears the selection`() = runBlocking {
        seed("platform", """{"id":"web","name":"Web shop"}""")
        seed("platform", """{"id":"pos","name":"Point of sale"}""")
        handler.fetchAll()
        waitFor { repository.platforms.value.size >= 2 }
        assertEquals(setOf("web", "pos"), repository.platforms.value.map { it.id }.toSet())

        handler.findById("pos")
        waitFor { repository.selectedPlatform.value != null }
        assertEquals("Point of sale", repository.selectedPlatform.value?.name)

        handler.findById("none")
        waitFor { repository.selectedPlatform.value == null }
        assertNull(repository.selectedPlatform.value)
    }
}
