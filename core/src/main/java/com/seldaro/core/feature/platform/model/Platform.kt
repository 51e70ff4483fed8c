/*
 * A platform, named by id and name.
 */
package com.seldaro.core.feature.platform.model

import kotlinx.serialization.Serializable

@Serializable
data class Platform(val id: String = "", val name: String = "")
