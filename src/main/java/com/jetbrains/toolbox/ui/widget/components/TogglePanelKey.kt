package com.jetbrains.toolbox.ui.widget.components

/**
 * Key wrapping a panel's [headerKey]. Because the wrapper class is distinct, it never equals a
 * caller-supplied key even when the wrapped [headerKey] has the same value.
 */
internal data class TogglePanelKey(val headerKey: Any)
