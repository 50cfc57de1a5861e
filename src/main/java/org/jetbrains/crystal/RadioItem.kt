package org.jetbrains.crystal

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

/**
 * One choice of a [RadioButtonGroup]: its [value], drawn by [content], with an optional
 * [description] under it.
 */
class RadioItem<T>(
    val value: T,
    val enabled: Boolean = true,
    val description: (@Composable () -> Unit)? = null,
    val content: @Composable () -> Unit = { Text(value.toString()) },
)
