package com.seldaro.core

/** A setting: the system property [property], else the environment variable [env]. */
fun setting(property: String, env: String): String? =
    System.getProperty(property) ?: System.getenv(env)
