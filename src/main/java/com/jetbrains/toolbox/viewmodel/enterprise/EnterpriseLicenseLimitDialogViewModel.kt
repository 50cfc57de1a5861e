package com.jetbrains.toolbox.viewmodel.enterprise

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.enterprise.EnterpriseLicenseLimitStatusManager
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The notice that the organisation has fewer licences than users: shown while the limit is exceeded on a machine
 * of an organisation, until the user closes it.
 */
class EnterpriseLicenseLimitDialogViewModel(
    licenseLimitStatusManager: EnterpriseLicenseLimitStatusManager,
    enterpriseConfigManager: EnterpriseConfigManager,
) {
    private val hidden = MutableStateFlow(false)

    val shouldBeDisplayed: StateFlow<Boolean> = combineStates(
        licenseLimitStatusManager.isLicenseLimitExceeded,
        enterpriseConfigManager.isConnected(),
        hidden,
    ) { exceeded, connected, hidden -> exceeded && connected && !hidden }

    fun hide() {
        hidden.value = true
    }
}
