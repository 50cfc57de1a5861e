/*
 * Exposes the accounts model's leaveEnterprise as a callable object; every invoke delegates to
 * that bound reference.
 */
package com.jetbrains.toolbox.ui.views.wide

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlin.reflect.KFunction0

internal class AccountTabLeaveEnterpriseAction(receiver: SettingsViewModel.Accounts) : KFunction0<Unit> by receiver::leaveEnterprise
