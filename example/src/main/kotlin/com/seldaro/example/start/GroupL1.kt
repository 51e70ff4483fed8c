package com.seldaro.example.start

import com.seldaro.printing.transport.PlatformPrintService
import org.koin.core.module.Module
import org.koin.dsl.module

/** Group L1 (store documents and policies): what the app adds beside `commerceModule`. */
val groupL1Module: Module = module {
    // The app's printer (the stand-in in stubs/).
    single { PlatformPrintService() }
}
