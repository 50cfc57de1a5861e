package com.jetbrains.toolbox.desktop.threading

import kotlinx.coroutines.Dispatchers

val Dispatchers.Primordial: PrimordialMainDispatcher get() = instance

/**
 * SYNCHRONIZED ensures only one dispatcher exists even when several threads touch it first.
 */
private val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    PrimordialMainDispatcher()
}

fun initPrimordialDispatcher() {
    // Forces the lazy dispatcher to be created now.
    instance
}
