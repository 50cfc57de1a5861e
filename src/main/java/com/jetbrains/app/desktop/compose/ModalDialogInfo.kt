/*
 * Record of one dialog request, built by showPopup and matched by closePopup to find the entry to
 * remove.
 */
package com.jetbrains.app.desktop.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize

data class ModalDialogInfo(
    val size: DpSize,
    val position: DpOffset,
    val closeOnClickOutside: Boolean,
    val onClosed: () -> Unit,
    val onOpened: () -> Unit,
    val content: @Composable ModalDialogScope.() -> Unit,
)
