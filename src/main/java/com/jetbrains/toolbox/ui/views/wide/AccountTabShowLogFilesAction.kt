/*
 * Invoking this object calls onShowLogFilesClick on the given settings view model through
 * delegation.
 */
package com.jetbrains.toolbox.ui.views.wide

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlin.reflect.KFunction0

internal class AccountTabShowLogFilesAction(receiver: SettingsViewModel) : KFunction0<Unit> by receiver::onShowLogFilesClick
