/*
 * Exposes cancelling the account login as a plain callback.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal fun cancelLoginAction(accounts: SettingsViewModel.Accounts): () -> Unit = accounts::cancelLogin
