/*
 * Defines the module's shared key combinations for navigation, text entry, tab switching, updates,
 * project actions and search. Platform-specific choices are made once through Os.isMac() when
 * these top-level values are initialized, so callers use only the neutral names.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.ctrlOrMeta
import com.jetbrains.toolbox.desktop.input.InputKey

internal val navigateBack = Hotkey(InputKey.Escape)
private val navigateBackInHistoryWindowsLinux = Hotkey(InputKey.Alt, InputKey.Left)
private val navigateForwardInHistoryWindowsLinux = Hotkey(InputKey.Alt, InputKey.Right)
/**
 * The list argument holds a second Meta combination, Meta+Left, alongside Meta+OpenBracket.
 */
private val navigateBackInHistoryMacOs = Hotkey(InputKey.Meta, InputKey.OpenBracket, listOf(Hotkey(InputKey.Meta, InputKey.Left)))
private val navigateForwardInHistoryMacOs = Hotkey(InputKey.Meta, InputKey.CloseBracket, listOf(Hotkey(InputKey.Meta, InputKey.Right)))
/**
 * On macOS, history navigation uses Meta with bracket keys; other systems use Alt with arrow keys.
 */
internal val navigateBackInHistory = if (Os.isMac()) navigateBackInHistoryMacOs else navigateBackInHistoryWindowsLinux
internal val navigateForwardInHistory = if (Os.isMac()) navigateForwardInHistoryMacOs else navigateForwardInHistoryWindowsLinux

internal val enter = Hotkey(InputKey.Enter)
internal val lineBreak = Hotkey(InputKey.Shift, InputKey.Enter)

internal val paste = Hotkey(InputKey.ctrlOrMeta, InputKey.V)

internal val changeTabToTools = Hotkey(InputKey.ctrlOrMeta, InputKey.One)
internal val changeTabToProjects = Hotkey(InputKey.ctrlOrMeta, InputKey.Two)

internal val updateAll = Hotkey(InputKey.ctrlOrMeta, InputKey.U)
internal val updateSelectedTool = Hotkey(InputKey.Space)

internal val projectAddToFavorites: Hotkey = Hotkey(InputKey.Alt, InputKey.Plus, listOf(Hotkey(InputKey.Alt, InputKey.Equals)))
/**
 * Hiding a project uses Alt+Backspace on macOS and Alt+Delete elsewhere.
 */
internal val projectHide = Hotkey(InputKey.Alt, if (Os.isMac()) InputKey.Backspace else InputKey.Delete)

internal val hideAvailableTools = Hotkey(InputKey.Ctrl, InputKey.H)

internal val search = Hotkey(InputKey.ctrlOrMeta, InputKey.F)
