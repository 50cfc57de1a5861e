/*
 * Exposes ending account troubleshooting as a plain callback for the UI.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal fun endTroubleshootingAction(accounts: SettingsViewModel.Accounts): () -> Unit = accounts::endTroubleshooting
