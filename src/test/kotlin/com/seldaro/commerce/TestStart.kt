package com.seldaro.commerce

import com.seldaro.commerce.feature.SetupFeature
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.example.startModules
import com.seldaro.stubs.backend.StubBackend
import org.koin.core.context.startKoin

/** Starts, once per test run, the backend stand-in on a free port and Koin as the start does. */
object TestStart {
    val backend: StubBackend by lazy {
        System.setProperty("seldaro.user.id", "user-1")
        System.setProperty("seldaro.device.id", "device-1")
        System.setProperty("seldaro.business.id", "business-1")
        System.setProperty("seldaro.store.id", "store-1")
        StubBackend().start().also { backend ->
            SeldaroConfig.shared().baseUrl = backend.baseUrl
            startKoin { modules(startModules) }
            SetupFeature.shared().initModules()
        }
    }

    fun ensure() = backend
}
