package com.seldaro.auth.core.viewModel

import com.seldaro.core.setting
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Stand-in for the maker's sign-in view model: the app language, from `SELDARO_LANGUAGE`. */
class AuthViewModel {
    private val _language = MutableStateFlow("en")
    val language: StateFlow<String> get() = _language

    fun loadLanguage() {
        _language.value = setting("seldaro.language", "SELDARO_LANGUAGE") ?: "en"
    }
}
