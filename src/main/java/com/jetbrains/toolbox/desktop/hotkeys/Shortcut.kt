package com.jetbrains.toolbox.desktop.hotkeys

/**
 * Represents a single shortcut including a hotkey and a callback to be executed.
 */
class Shortcut(
    val hotkey: Hotkey,
    val isOnPreviewEvent: Boolean,
    val action: () -> Boolean
) {

    @Deprecated(
        message = "Use Hotkey.present() instead",
        replaceWith = ReplaceWith("Hotkey.present(this, useSeparator = true)"),
        level = DeprecationLevel.ERROR
    )
    /**
     * Deprecated at ERROR level, so calls do not compile. It always uses words and "+", whatever
     * the OS.
     */
    override fun toString(): String {
        return Hotkey.format(hotkey, useSymbols = false, separator = HotkeySeparator.Plus)
    }
}
