/*
 * Declares callback-style platform lookups, a full list and a single platform by id, each possibly
 * delivering null.
 */
package com.seldaro.commerce.feature.platform.network

import com.seldaro.core.feature.platform.network.PlatformListResponse
import com.seldaro.core.feature.platform.network.PlatformResponse

interface IPlatformNetwork {
    fun retrieve(onResult: (PlatformListResponse?) -> Unit)
    fun find(id: String, onResult: (PlatformResponse?) -> Unit)
}
