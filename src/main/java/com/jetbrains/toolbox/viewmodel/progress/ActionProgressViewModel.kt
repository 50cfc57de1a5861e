package com.jetbrains.toolbox.viewmodel.progress

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.Progress
import kotlinx.coroutines.flow.StateFlow

/**
 * The progress of one long action (an install, an update), localized for display.
 */
interface ActionProgressViewModel {
    val state: StateFlow<ActionProgressViewState>

    /** The done part of the action, from 0 to 1. */
    val value: StateFlow<Float>

    /**
     * Cancels the action; [title] is what the progress shows while it stops.
     */
    fun cancel(title: LocalizableString)
}

data class ActionProgressViewState(
    val title: String,
    val type: Progress.ProgressType,
    val totalSteps: Long?,
    val isCancellable: Boolean,
    val isCanceled: Boolean,
    val error: String?,
    val isFinished: Boolean,
    val progressPercentage: Float,
)
