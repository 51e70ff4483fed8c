package com.seldaro.core.state

import kotlinx.serialization.serializer

/** [SeldaroSavedState.asMutableStateFlow] with the serializer taken from the value's type. */
inline fun <reified T> SeldaroSavedState.asMutableStateFlow(key: String, initial: T) =
    asMutableStateFlow(key, serializer<T>(), initial)
