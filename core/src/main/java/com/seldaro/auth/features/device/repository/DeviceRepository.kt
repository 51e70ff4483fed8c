package com.seldaro.auth.features.device.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

data class Device(val deviceId: String = "")

/** Stand-in for the maker's device module: the current device. */
class DeviceRepository(deviceId: String) {
    private val _currentDevice = MutableStateFlow(Device(deviceId))
    val currentDevice: StateFlow<Device> = _currentDevice
}
