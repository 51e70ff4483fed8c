/*
 * Startup bootstrap: initModules runs the shared AuthHandler login check, then has a lazily built
 * AuthViewModel load the language.
 */
package com.seldaro.commerce.feature

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.viewModel.AuthViewModel

import org.koin.mp.KoinPlatform

class SetupFeature {

    companion object {
        fun shared(): SetupFeature = KoinPlatform.getKoin().get<SetupFeature>()
    }

    /**
     * Created on the first initModules call and reused on later calls from this instance.
     */
    private val authViewModel by lazy { AuthViewModel() }

    fun initModules() {
        AuthHandler.shared().checkIfLoggedIn()
        authViewModel.loadLanguage()
    }
}
