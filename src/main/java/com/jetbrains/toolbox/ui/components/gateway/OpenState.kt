package com.jetbrains.toolbox.ui.components.gateway

/** Where a search combobox's dropdown stands: closed, open, or closing (its close animation still running). */
enum class OpenState {
    Closed,
    Opened,
    Closing,
}
