package com.jetbrains.toolbox.viewmodel

import kotlinx.coroutines.flow.StateFlow

/**
 * The user agreement shown before the program is first used, with the statistics opt-in.
 */
interface EndUserAgreementViewModel {
    val state: StateFlow<EndUserAgreementState>
    fun getEuaText(): String
    fun setAccepted(isAccepted: Boolean)
    fun setStatisticsReportingAllowed(isAllowed: Boolean)

    /**
     * False, and the state marked invalid, while the agreement is not accepted.
     */
    fun validateEuaAccepted(): Boolean
    fun acceptEua()
}

/**
 * [valid] turns false when the user goes on without accepting, so the view can point that out.
 */
data class EndUserAgreementState(val accepted: Boolean, val valid: Boolean, val statisticsReportingAllowed: Boolean)
