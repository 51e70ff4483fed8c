package com.seldaro.example.start

import com.seldaro.printing.transport.PlatformPrintService
import org.koin.core.module.Module
import org.koin.dsl.module

/** What document printing needs beside `commerceModule`: the app's part. */
val printerModule: Module = module {
    // The app's printer (the stand-in in stubs/).
    single { PlatformPrintService() }
}
