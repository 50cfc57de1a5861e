/*
 * Logs each notification outcome as a UI counter event. The snackbar result becomes an OK, CANCEL
 * or CLOSE action, and the event is logged with MOUSE as its generator and the pair's notification
 * type.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums

import kotlinx.coroutines.flow.FlowCollector

class NotificationStatisticsCollector(private val statisticsManager: StatisticsManagerImpl) :
    FlowCollector<Pair<FusEnums.NotificationType, SnackbarResult>> {
    override suspend fun emit(value: Pair<FusEnums.NotificationType, SnackbarResult>) {
        statisticsManager.logger.log(
            Fus.Counters.UI.notifications,
            when (value.second) {
                SnackbarResult.PrimaryAction -> {
                    FusEnums.UIAction.OK
                }

                SnackbarResult.SecondaryAction -> {
                    FusEnums.UIAction.CANCEL
                }

                SnackbarResult.NoAction -> {
                    FusEnums.UIAction.CLOSE
                }
            },
            FusEnums.UIGenerator.MOUSE,
            value.first
        )
    }

}
