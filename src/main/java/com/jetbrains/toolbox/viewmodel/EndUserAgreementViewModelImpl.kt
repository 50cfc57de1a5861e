/*
 * Holds the end user agreement screen state in a mutable state flow, seeded from the agreement
 * manager and the statistics setting. The setters only change the flow. validateEuaAccepted marks
 * the state invalid while the agreement is unaccepted, and acceptEua writes acceptance and the
 * chosen statistics flag back to the manager and the settings.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.settings.SettingsManager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class EndUserAgreementViewModelImpl(
    private val settingsManager: SettingsManager,
    private val endUserAgreementManager: EndUserAgreementManager
) : EndUserAgreementViewModel {

    /**
     * valid starts true, so an error only appears after validateEuaAccepted fails.
     */
    override val state: MutableStateFlow<EndUserAgreementState> =
        MutableStateFlow(
            EndUserAgreementState(
                accepted = endUserAgreementManager.accepted,
                valid = true,
                statisticsReportingAllowed = settingsManager.settings.value.statistics.enabled
            )
        )

    override fun getEuaText(): String {
        return endUserAgreementManager.euaText
    }

    override fun setAccepted(isAccepted: Boolean) {
        // Accepting clears an earlier invalid mark, while rejecting keeps the current flag; for
        // example, valid false with accepted true gives valid true.
        state.update { it.copy(accepted = isAccepted, valid = it.valid || isAccepted) }
    }

    override fun setStatisticsReportingAllowed(isAllowed: Boolean) {
        state.update { it.copy(statisticsReportingAllowed = isAllowed) }
    }

    override fun validateEuaAccepted(): Boolean {
        return if (!state.value.accepted) {
            state.update { it.copy(valid = false) }
            false
        } else {
            true
        }
    }

    override fun acceptEua() {
        endUserAgreementManager.accepted = true
        settingsManager.updateSettings {
            it.copy(statistics = it.statistics.copy(state.value.statisticsReportingAllowed))
        }
    }
}
