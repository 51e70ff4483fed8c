package com.seldaro.auth.core.handler

import com.seldaro.auth.core.repository.AuthRepository
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.setting

/**
 * Stand-in for the maker's sign-in module: the signed-in user and device come from the
 * settings `SELDARO_USER_ID`, `SELDARO_USER_NAME`, `SELDARO_USER_MOBILE`,
 * `SELDARO_USER_PERMISSIONS` (comma separated) and `SELDARO_DEVICE_ID`, or [signIn].
 */
class AuthHandler private constructor() {

    companion object {
        private val instance by lazy { AuthHandler() }
        fun shared(): AuthHandler = instance
    }

    val repository = AuthRepository()

    @get:JvmName("deviceIdValue")
    var deviceId: String = setting("seldaro.device.id", "SELDARO_DEVICE_ID") ?: ""
        private set

    @get:JvmName("userIdValue")
    val userId: String get() = repository.authUser.value.id

    fun getUserId(): String = userId

    fun getDeviceId(): String = deviceId

    fun signIn(user: SeldaroUser, deviceId: String) {
        repository.setUser(user)
        this.deviceId = deviceId
    }

    /** Reads the signed-in user from the settings when none is held; true when one is. */
    fun checkIfLoggedIn(): Boolean {
        if (userId.isEmpty()) {
            val id = setting("seldaro.user.id", "SELDARO_USER_ID")
            if (!id.isNullOrBlank()) {
                repository.setUser(
                    SeldaroUser(
                        id = id,
                        name = setting("seldaro.user.name", "SELDARO_USER_NAME") ?: "",
                        mobile = setting("seldaro.user.mobile", "SELDARO_USER_MOBILE") ?: "",
                        permissions = setting("seldaro.user.permissions", "SELDARO_USER_PERMISSIONS")
                            ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList(),
                    )
                )
            }
        }
        val loggedIn = userId.isNotEmpty()
        if (!loggedIn) SeldaroLogger.w("AuthHandler", "no signed-in user")
        return loggedIn
    }

    fun hasPermission(permission: String): Boolean =
        permission in repository.authUser.value.permissions
}
