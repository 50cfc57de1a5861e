package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.ctrlOrMeta
import com.jetbrains.toolbox.desktop.input.InputKey

internal val navigateBack = Hotkey(InputKey.escape)
private val navigateBackInHistoryWindowsLinux = Hotkey(InputKey.alt, InputKey.left)
private val navigateForwardInHistoryWindowsLinux = Hotkey(InputKey.alt, InputKey.right)
/**
 * Meta+[ is the main binding; Meta+Left is listed as an alternative that does the same.
 */
private val navigateBackInHistoryMacOs = Hotkey(InputKey.meta, InputKey.openBracket, listOf(Hotkey(InputKey.meta, InputKey.left)))
private val navigateForwardInHistoryMacOs = Hotkey(InputKey.meta, InputKey.closeBracket, listOf(Hotkey(InputKey.meta, InputKey.right)))
/**
 * The platform is checked once, when this file's values are first loaded, so the choice never
 * changes at runtime.
 */
internal val navigateBackInHistory = if (Os.isMac()) navigateBackInHistoryMacOs else navigateBackInHistoryWindowsLinux
internal val navigateForwardInHistory = if (Os.isMac()) navigateForwardInHistoryMacOs else navigateForwardInHistoryWindowsLinux

internal val enter = Hotkey(InputKey.enter)
internal val lineBreak = Hotkey(InputKey.shift, InputKey.enter)

internal val paste = Hotkey(InputKey.ctrlOrMeta, InputKey.v)

internal val changeTabToTools = Hotkey(InputKey.ctrlOrMeta, InputKey.one)
internal val changeTabToProjects = Hotkey(InputKey.ctrlOrMeta, InputKey.two)

internal val updateAll = Hotkey(InputKey.ctrlOrMeta, InputKey.u)
internal val updateSelectedTool = Hotkey(InputKey.space)

/**
 * Alt+= is listed as an alternative that also adds to favorites.
 */
internal val projectAddToFavorites: Hotkey = Hotkey(InputKey.alt, InputKey.plus, listOf(Hotkey(InputKey.alt, InputKey.equals)))
/**
 * Uses Alt+Backspace on macOS and Alt+Delete on other platforms.
 */
internal val projectHide = Hotkey(InputKey.alt, if (Os.isMac()) InputKey.backspace else InputKey.delete)

internal val hideAvailableTools = Hotkey(InputKey.ctrl, InputKey.h)

internal val search = Hotkey(InputKey.ctrlOrMeta, InputKey.f)
