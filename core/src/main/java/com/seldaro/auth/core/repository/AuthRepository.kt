/*
 * Keeps the signed-in user in a StateFlow; AuthHandler reads its id and permissions and writes it
 * through setUser.
 */
package com.seldaro.auth.core.repository

import com.seldaro.core.feature.auth.model.SeldaroUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Holds the signed-in user. */
class AuthRepository {
    private val _authUser = MutableStateFlow(SeldaroUser())
    val authUser: StateFlow<SeldaroUser> get() = _authUser

    fun setUser(user: SeldaroUser) { _authUser.value = user }
}
