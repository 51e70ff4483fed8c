/*
 * Exercises the app-build and store push-config clients against the test backend. It uses both the
 * suspend *Async forms, which return a Result, and the callback forms, which awaitCallback wraps.
 * Concurrent triggers must give one release, and a second cancel must fail with 409. An unknown
 * config must give no release or a 404. Saving a store's config twice must keep the later value,
 * and deleting it must report true and then false.
 */
package com.seldaro.commerce.feature.appbuild

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.appbuild.network.AppBuildNetwork
import com.seldaro.commerce.feature.appbuild.network.StoreFcmConfigNetwork
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.appbuild.network.CreateAppBuildConfigRequest
import com.seldaro.core.feature.appbuild.network.DeleteStoreFcmConfigRequest
import com.seldaro.core.feature.appbuild.network.RetrieveStoreFcmConfigRequest
import com.seldaro.core.feature.appbuild.network.SaveStoreFcmConfigRequest
import com.seldaro.core.feature.appbuild.network.TriggerBuildRequest
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

class AppBuildJobTest {
    init { TestStart.ensure() }

    private val builds = AppBuildNetwork.shared()
    private val business = "appbuild-test"

    @Test
    fun `concurrent triggers start one build, which is cancelled once`() = runBlocking {
        val config = builds.createConfigAsync(CreateAppBuildConfigRequest(business, "s1", "App")).getOrThrow().payload!!
        // Three triggers start inside the runBlocking scope and are awaited together. The release
        // count of 1 below shows the backend turned them into a single build.
        val triggers = List(3) { async { builds.triggerBuildAsync(TriggerBuildRequest(business, config.id)).getOrThrow() } }.map { it.await() }
        assertEquals(1, builds.getReleasesAsync(config.id, business, 10).getOrThrow().payload.size)
        // single() fails if the first trigger answered with no releases or with several.
        val release = triggers.first().payload.single()
        assertEquals("CANCELLED", awaitCallback { builds.cancelBuild(release.id, business, it) }?.payload?.status)
        val again = builds.cancelBuildAsync(release.id, business).exceptionOrNull()
        assertTrue(again is ApiError.Server && again.status == 409)
        // For a known business, the callback form with an unknown config yields a null response or
        // an empty release list, not an error.
        assertNull(awaitCallback { builds.triggerBuild(TriggerBuildRequest(business, "no-such-config"), it) }?.payload?.firstOrNull())
        val unknown = builds.triggerBuildAsync(TriggerBuildRequest("appbuild-missing", "no-such-config")).exceptionOrNull()
        assertTrue(unknown is ApiError.Server && unknown.status == 404)
    }

    @Test
    fun `a store's push config is saved over, read and deleted once`() = runBlocking {
        val fcm = StoreFcmConfigNetwork.shared()
        // Both saves target the same business and store, so reading back senderId "2" shows the
        // second save replaced the first.
        fcm.saveConfigAsync(SaveStoreFcmConfigRequest(business, "s1", "p", "1")).getOrThrow()
        fcm.saveConfigAsync(SaveStoreFcmConfigRequest(business, "s1", "p", "2")).getOrThrow()
        assertEquals("2", fcm.retrieveConfigAsync(RetrieveStoreFcmConfigRequest(business, "s1")).getOrThrow().payload?.senderId)
        assertEquals(true, awaitCallback { fcm.deleteConfig(DeleteStoreFcmConfigRequest(business, "s1"), it) })
        assertEquals(false, awaitCallback { fcm.deleteConfig(DeleteStoreFcmConfigRequest(business, "s1"), it) })
    }
}
