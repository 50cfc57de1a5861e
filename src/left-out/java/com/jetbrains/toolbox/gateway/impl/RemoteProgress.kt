package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressNotFoundException
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.common.ProgressState
import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.i18n.notr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Exposes the progress of a remote operation as state and value flows.
 *
 * @param publishCoroutineScope Coroutine scope in which the state and value flows are shared.
 * @param manager The remote tool state manager providing the network progress service and the coroutine scope.
 * @param progressId The identifier of the ongoing progress for the remote operation.
 */
internal class RemoteProgress(
    publishCoroutineScope: CoroutineScope,
    private val manager: RemoteToolStateManager,
    private val progressId: NetworkProgressId?
) : Progress {

    /**
     * Sharing starts eagerly in the publish scope; until the first upstream value arrives, readers
     * see an unfinished state with startTime 0.
     */
    override val state: StateFlow<ProgressState> = try {
        // A null progressId throws NullPointerException here, which is not caught below and
        // propagates out of construction.
        ProgressStateFlow(manager.networkProgressStateService.getState(progressId!!), manager)
    } catch (e: Throwable) {
        // An unknown progress is reported as already finished
        if (e is NetworkProgressNotFoundException && !isFatal(e)) {
            SingleStateFlow(ProgressState(message = "".notr(), startTime = 0L, hasFinished = true))
        } else {
            // Fatal errors and any other failure escape the constructor.
            throw e
        }
    }.stateIn(
        publishCoroutineScope, SharingStarted.Eagerly,
        ProgressState(message = "".notr(), startTime = 0L)
    )

    override val value: StateFlow<Float> =
        try {
            manager.networkProgressStateService.getValue(progressId!!)
        } catch (e: Throwable) {
            // An unknown progress reports a fixed value of 0f, matching the finished state above.
            if (e is NetworkProgressNotFoundException && !isFatal(e)) SingleStateFlow(0f)
            else throw e
        }.stateIn(publishCoroutineScope, SharingStarted.Eagerly, 0f)

    override fun cancel(title: LocalizableString) {
        // Returns without waiting; cancellation runs in the manager's scope, not the publish
        // scope.
        manager.coroutineScope.launch(CancelProgressBlock(manager, progressId, title))
    }

    override fun hide() {
        // Also fire-and-forget in the manager's scope.
        manager.coroutineScope.launch(HideProgressBlock(manager, progressId))
    }
}
