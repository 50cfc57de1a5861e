package com.jetbrains.toolbox

import com.jetbrains.toolbox.feedjet.FeedjetBuilds
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** A screen that takes over the main window until it is answered (an install proposal, a licence, an error). */
sealed interface UIModalState {
    data object Normal : UIModalState

    data class FeedjetItem(val toolBuild: ToolBuild, val feedjetBuilds: FeedjetBuilds? = null, val channelId: ChannelId? = null) : UIModalState

    data class CandidateEnterpriseConfig(val configUrl: String, val cwmConnectionAfterJoin: Boolean = false) : UIModalState

    data class LicenseAgreement(val licenseAgreement: com.jetbrains.toolbox.datamodel.LicenseAgreement, val toolName: String) : UIModalState

    data class Progress(val message: String) : UIModalState

    data class UnhandledError(val error: Throwable) : UIModalState
}

/** The main window's modal state, and the events the program sends to its windows. */
interface UIGlobalState {
    val state: StateFlow<UIModalState>

    val events: SharedFlow<UIEvent>

    fun updateState(function: (UIModalState) -> UIModalState)

    suspend fun processEvent(event: UIEvent)
}
