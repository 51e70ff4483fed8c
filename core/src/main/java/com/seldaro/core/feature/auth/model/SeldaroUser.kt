/*
 * A user of the app with a list of permission names.
 */
package com.seldaro.core.feature.auth.model

import kotlinx.serialization.Serializable

@Serializable
data class SeldaroUser(
    val id: String = "",
    val name: String = "",
    val mobile: String = "",
    val permissions: List<String> = emptyList(),
)
