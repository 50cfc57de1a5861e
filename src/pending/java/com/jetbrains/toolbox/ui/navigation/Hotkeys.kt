package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.ctrlOrMeta
import com.jetbrains.toolbox.desktop.input.InputKey

internal val NavigateBack = Hotkey(InputKey.Escape)
private val NavigateBackInHistoryWindowsLinux = Hotkey(InputKey.Alt, InputKey.Left)
private val NavigateForwardInHistoryWindowsLinux = Hotkey(InputKey.Alt, InputKey.Right)
/**
 * Meta+[ is the main binding; Meta+Left is listed as an alternative that does the same.
 */
private val NavigateBackInHistoryMacOs = Hotkey(InputKey.Meta, InputKey.OpenBracket, listOf(Hotkey(InputKey.Meta, InputKey.Left)))
private val NavigateForwardInHistoryMacOs = Hotkey(InputKey.Meta, InputKey.CloseBracket, listOf(Hotkey(InputKey.Meta, InputKey.Right)))
/**
 * The platform is checked once, when this file's values are first loaded, so the choice never
 * changes at runtime.
 */
internal val NavigateBackInHistory = if (Os.isMac()) NavigateBackInHistoryMacOs else NavigateBackInHistoryWindowsLinux
internal val NavigateForwardInHistory = if (Os.isMac()) NavigateForwardInHistoryMacOs else NavigateForwardInHistoryWindowsLinux

private val Enter = Hotkey(InputKey.Enter)
private val LineBreak = Hotkey(InputKey.Shift, InputKey.Enter)

internal val Paste = Hotkey(InputKey.ctrlOrMeta, InputKey.V)

internal val ChangeTabToTools = Hotkey(InputKey.ctrlOrMeta, InputKey.One)
internal val ChangeTabToProjects = Hotkey(InputKey.ctrlOrMeta, InputKey.Two)

internal val UpdateAll = Hotkey(InputKey.ctrlOrMeta, InputKey.U)
internal val UpdateSelectedTool = Hotkey(InputKey.Space)

/**
 * Alt+= is listed as an alternative that also adds to favorites.
 */
internal val ProjectAddToFavorites: Hotkey = Hotkey(InputKey.Alt, InputKey.Plus, listOf(Hotkey(InputKey.Alt, InputKey.Equals)))
/**
 * Uses Alt+Backspace on macOS and Alt+Delete on other platforms.
 */
internal val ProjectHide = Hotkey(InputKey.Alt, if (Os.isMac()) InputKey.Backspace else InputKey.Delete)

internal val HideAvailableTools = Hotkey(InputKey.Ctrl, InputKey.H)

internal val Search = Hotkey(InputKey.ctrlOrMeta, InputKey.F)
