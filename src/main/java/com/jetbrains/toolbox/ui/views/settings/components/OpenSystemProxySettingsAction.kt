/*
 * Exposes the view model's openSystemProxySettings as a zero-argument function object by
 * delegating KFunction0 to the bound reference.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlin.reflect.KFunction0

private class OpenSystemProxySettingsAction(receiver: SettingsViewModel.Proxy) :
    KFunction0<Unit> by receiver::openSystemProxySettings
