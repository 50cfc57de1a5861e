package com.jetbrains.toolbox.viewmodel.progress.impl

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.common.ProgressState
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewState
import kotlinx.coroutines.flow.StateFlow
import com.jetbrains.toolbox.i18n.gettext.I18n

class ActionProgressViewModelImpl(
    private val actionProgress: Progress,
    i18nState: StateFlow<I18n>?,
): ActionProgressViewModel {

    override val value: StateFlow<Float> get() = actionProgress.value

    override fun cancel(title: LocalizableString) {
        // Only an action's own progress can show a title while it stops.
        (actionProgress as? ActionProgress)?.cancel(title) ?: actionProgress.cancel()
    }

    /**
     * Chosen once at construction: a null i18nState means this view model never localizes, even if
     * localization becomes available later.
     */
    override val state: StateFlow<ActionProgressViewState> =
        if (i18nState == null) { // no localization available: fall back to raw strings
            // Without I18n, title and error fall back to toString(); error stays null when there
            // is none.
            combineStates(actionProgress.state, actionProgress.value) { current, progress ->
                val state = current ?: noProgress
                ActionProgressViewState(
                    title = state.title.toString(),
                    type = state.type,
                    totalSteps = state.totalSteps,
                    isCancellable = state.isCancelable,
                    isCanceled = state.isCanceled,
                    error = state.error?.toString(),
                    isFinished = state.isFinished,
                    progressPercentage = progress,
                )
            }
        } else {
            // Combining i18nState rebuilds the view state whenever the language changes, so title
            // and error are re-localized without a new progress update.
            combineStates(actionProgress.state, actionProgress.value, i18nState) { current, progress, i18n ->
                val state = current ?: noProgress
                ActionProgressViewState(
                    title = state.title.localize(i18n),
                    type = state.type,
                    totalSteps = state.totalSteps,
                    isCancellable = state.isCancelable,
                    isCanceled = state.isCanceled,
                    error = state.error?.localize(i18n),
                    isFinished = state.isFinished,
                    progressPercentage = progress,
                )
            }
        }
}

// A progress without a state has ended: it shows nothing.
private val noProgress = ProgressState(notr(""), Progress.ProgressType.HIDDEN, isFinished = true)
