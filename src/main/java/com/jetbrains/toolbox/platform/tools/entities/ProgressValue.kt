/*
 * Progress is either indefinite or carries a Float value in Definite.
 */
package com.jetbrains.toolbox.platform.tools.entities

sealed class ProgressValue {
    data object Indefinite : ProgressValue()

    data class Definite(val value: Float) : ProgressValue()
}
