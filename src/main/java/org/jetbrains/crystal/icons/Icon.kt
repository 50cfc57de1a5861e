package org.jetbrains.crystal.icons

/**
 * Holder of crystal's own vector icons; each icon is an extension property in icons.icon.
 */
object Icon
