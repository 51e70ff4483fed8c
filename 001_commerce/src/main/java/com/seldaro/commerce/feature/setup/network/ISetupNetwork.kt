/*
 * Contract for starting a setup sync whose outcome arrives through a boolean callback.
 */
package com.seldaro.commerce.feature.setup.network

interface ISetupNetwork {
    fun syncSetup(onResult: (Boolean) -> Unit)
}
