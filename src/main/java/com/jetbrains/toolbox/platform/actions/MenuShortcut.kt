/*
 * A key code plus modifier flags, all of them off by default.
 */
package com.jetbrains.toolbox.platform.actions

data class MenuShortcut(
    val keyCode: Int,
    val ctrl: Boolean = false,
    val meta: Boolean = false,
    val alt: Boolean = false,
    val shift: Boolean = false,
)
