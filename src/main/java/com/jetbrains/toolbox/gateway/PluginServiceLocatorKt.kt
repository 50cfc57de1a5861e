package com.jetbrains.toolbox.gateway

import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named

/**
 * Koin matches qualifiers by this string, so lookups must use providerNames.
 */
val providerNames: StringQualifier = named("providerNames")

private const val STACKTRACE_DEPTH = 2
