package com.seldaro.core.di

import org.koin.mp.KoinPlatform

/** Resolves definitions from the running Koin. */
object SeldaroKoin {
    inline fun <reified T : Any> get(): T = KoinPlatform.getKoin().get()
}
