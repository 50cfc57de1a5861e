package com.jetbrains.app.desktop.compose.input

import androidx.compose.ui.input.key.KeyEvent

/**
 * Each method returns true when the event was consumed.
 */
interface KeyEventHandler {

    fun handlePreviewKeyEvent(event: KeyEvent): Boolean

    fun handleKeyEvent(event: KeyEvent): Boolean
}
