/*
 * Runs the example end to end. It starts the stub backend, Koin and the library, then takes a
 * brand view model through listing, two creates, an update and two deletes, printing each result.
 * Callback-style calls become suspending ones through awaitCallback, which gives up after 10
 * seconds. Any exception ends the process with exit code 1; a full run ends it with 0.
 */
package com.seldaro.example

import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.CommerceSync
import com.seldaro.commerce.feature.SetupFeature
import com.seldaro.commerce.feature.inventory.brand.viewmodel.BrandViewModel
import com.seldaro.commerce.feature.setup.network.SetupNetwork
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.example.start.registerPaymentProviders
import com.seldaro.stubs.backend.StubBackend
import java.net.URI
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.context.startKoin

/** Waits for a callback-style call to complete and hands back what it reported. */
suspend fun <T> awaitCallback(block: ((T) -> Unit) -> Unit): T {
    // complete keeps only the first value, so a callback that fires twice still yields its first
    // report.
    val done = CompletableDeferred<T>()
    block { done.complete(it) }
    // If nothing is reported within 10 000 ms, withTimeout throws; main catches that and exits
    // with 1.
    return withTimeout(10_000) { done.await() }
}

/**
 * The start: reads the settings, starts the backend stand-in on the port of
 * `SELDARO_BACKEND_URL`, starts Koin, initialises the library, registers the app's payment
 * providers and runs one job (brands).
 */
fun main() {
    // runCatching wraps the whole blocking run, so a failure at any step, including a timeout, is
    // printed rather than thrown out of main.
    val failure = runCatching { runBlocking { runStart() } }.exceptionOrNull()
    failure?.printStackTrace()
    kotlin.system.exitProcess(if (failure == null) 0 else 1)
}

suspend fun runStart() {
    val url = SeldaroConfig.shared().resolvedBaseUrl()
    // The stub backend listens on the port of the configured base URL, so the library's requests
    // reach it.
    val backend = StubBackend(URI(url).port).start()
    println("backend stand-in on ${backend.baseUrl}")

    // Koin starts before the library is initialised and before any view model here is built.
    startKoin { modules(startModules) }
    SetupFeature.shared().initModules()
    registerPaymentProviders()
    println("offline replay handlers: ${CommerceSync.registeredEventTypes}")
    println("setup sync: ${SetupNetwork.shared().syncSetupAsync().getOrNull()}")

    val brands = BrandViewModel(BusinessHandler.shared().business.value)
    brands.fetchAllBrand()
    // fetchAllBrand takes no callback, so the list is read after a fixed 300 ms pause rather than
    // on completion.
    delay(300)
    println("brands at start: ${brands.allBrand.value}")
    println("create: ${awaitCallback<Boolean> { brands.createNewBrand("Acme", "Tools and hardware", it) }}")
    println("create: ${awaitCallback<Boolean> { brands.createNewBrand("Zenith", "Watches", it) }}")
    println("listed: ${brands.allBrand.value}")
    // first throws if no listed brand is named Acme, which ends the run with exit code 1.
    val acme = brands.allBrand.value.first { it.name == "Acme" }
    println("update: ${awaitCallback<Boolean> { brands.updateBrand("Acme Pro", acme.id!!, "Professional tools", it) }}")
    println("listed: ${brands.allBrand.value}")
    println("delete: ${awaitCallback<Boolean> { brands.deleteBrand(acme.id!!, it) }}")
    // Deleting the same id a second time prints whatever the view model reports for an id it has
    // already removed.
    println("delete again: ${awaitCallback<Boolean> { brands.deleteBrand(acme.id!!, it) }}")
    println("listed: ${brands.allBrand.value}")
    backend.stop()
}
