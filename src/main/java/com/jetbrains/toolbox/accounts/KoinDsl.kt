package com.jetbrains.toolbox.accounts

import org.koin.core.definition.Definition
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier

/** Declares a provider once, by its own type and as one of the [AccountProvider]s the [AccountManager] collects. */
inline fun <reified P : AccountProvider<*>> Module.accountProvider(noinline definition: Definition<P>) {
    single<P>(definition = definition)
    single<AccountProvider<*>>(TypeQualifier(P::class)) { get<P>() }
}
