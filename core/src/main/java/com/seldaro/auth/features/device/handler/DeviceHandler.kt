package com.seldaro.auth.features.device.handler

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.features.device.repository.DeviceRepository

/**
 * Stand-in for the maker's device module, like [AuthHandler]: the current device's id is the one
 * from the setting `SELDARO_DEVICE_ID`.
 */
class DeviceHandler private constructor() {

    companion object {
        private val instance by lazy { DeviceHandler() }
        fun shared(): DeviceHandler = instance
    }

    val repository = DeviceRepository(AuthHandler.shared().getDeviceId())
}
