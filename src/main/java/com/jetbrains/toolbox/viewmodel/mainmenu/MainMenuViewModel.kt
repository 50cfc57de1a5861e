package com.jetbrains.toolbox.viewmodel.mainmenu

import com.jetbrains.toolbox.ModelUpdateReason

interface MainMenuViewModel {
    /**
     * Refreshes the tools list and every environment's tools.
     */
    suspend fun scheduleAllEnvironmentsRefresh(reason: ModelUpdateReason)
}
