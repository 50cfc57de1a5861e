package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.ctrlOrMeta
import com.jetbrains.toolbox.desktop.input.InputKey

internal val NavigateBack = Hotkey(InputKey.escape)
private val NavigateBackInHistoryWindowsLinux = Hotkey(InputKey.alt, InputKey.left)
private val NavigateForwardInHistoryWindowsLinux = Hotkey(InputKey.alt, InputKey.right)
/**
 * Meta+[ is the main binding; Meta+Left is listed as an alternative that does the same.
 */
private val NavigateBackInHistoryMacOs = Hotkey(InputKey.meta, InputKey.openBracket, listOf(Hotkey(InputKey.meta, InputKey.left)))
private val NavigateForwardInHistoryMacOs = Hotkey(InputKey.meta, InputKey.closeBracket, listOf(Hotkey(InputKey.meta, InputKey.right)))
/**
 * The platform is checked once, when this file's values are first loaded, so the choice never
 * changes at runtime.
 */
internal val NavigateBackInHistory = if (Os.isMac()) NavigateBackInHistoryMacOs else NavigateBackInHistoryWindowsLinux
internal val NavigateForwardInHistory = if (Os.isMac()) NavigateForwardInHistoryMacOs else NavigateForwardInHistoryWindowsLinux

private val Enter = Hotkey(InputKey.enter)
private val LineBreak = Hotkey(InputKey.shift, InputKey.enter)

internal val Paste = Hotkey(InputKey.ctrlOrMeta, InputKey.v)

internal val ChangeTabToTools = Hotkey(InputKey.ctrlOrMeta, InputKey.one)
internal val ChangeTabToProjects = Hotkey(InputKey.ctrlOrMeta, InputKey.two)

internal val UpdateAll = Hotkey(InputKey.ctrlOrMeta, InputKey.u)
internal val UpdateSelectedTool = Hotkey(InputKey.space)

/**
 * Alt+= is listed as an alternative that also adds to favorites.
 */
internal val ProjectAddToFavorites: Hotkey = Hotkey(InputKey.alt, InputKey.plus, listOf(Hotkey(InputKey.alt, InputKey.equals)))
/**
 * Uses Alt+Backspace on macOS and Alt+Delete on other platforms.
 */
internal val ProjectHide = Hotkey(InputKey.alt, if (Os.isMac()) InputKey.backspace else InputKey.delete)

internal val HideAvailableTools = Hotkey(InputKey.ctrl, InputKey.h)

internal val Search = Hotkey(InputKey.ctrlOrMeta, InputKey.f)
