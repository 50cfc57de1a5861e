package com.jetbrains.toolbox.common

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.i18n.notr
import java.io.Closeable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/** The progress of a long action (a download, an install): what it is doing ([state]) and how far it is ([value], 0..1). */
interface Progress {
    val state: StateFlow<ProgressState?>

    val value: StateFlow<Float> get() = SingleStateFlow(0f)

    fun cancel()

    /** How the progress is shown: a bar, a moving bar without a share, or not at all. */
    enum class ProgressType { NORMAL, INDETERMINATE, HIDDEN }
}

data class ProgressState(
    val title: LocalizableString,
    val type: Progress.ProgressType = Progress.ProgressType.NORMAL,
    val totalSteps: Long = 0,
    val isCancelable: Boolean = false,
    val isCanceled: Boolean = false,
    val error: LocalizableString? = null,
    val isFinished: Boolean = false,
    val startTime: Long = 0,
) {
    /** The form the older progress readers use: a message, when it started, whether it is over. */
    constructor(message: LocalizableString, startTime: Long, hasFinished: Boolean = false) :
        this(title = message, startTime = startTime, isFinished = hasFinished)
}

/**
 * Progress an action reports itself: [totalSteps] steps (a byte count for a download), advanced as the work goes on.
 * Closing it marks it finished.
 */
class ActionProgress(
    steps: Int = 0,
    description: LocalizableString = notr(""),
    type: Progress.ProgressType = Progress.ProgressType.NORMAL,
    showProgress: Boolean = true,
    totalSteps: Long = steps.toLong(),
) : Progress, Closeable {
    private val _state = MutableStateFlow<ProgressState?>(
        ProgressState(description, if (showProgress) type else Progress.ProgressType.HIDDEN, totalSteps, isCancelable = true, startTime = System.currentTimeMillis())
    )
    override val state: StateFlow<ProgressState?> = _state.asStateFlow()

    private val _value = MutableStateFlow(0f)
    override val value: StateFlow<Float> = _value.asStateFlow()

    /** Steps done so far. */
    var currentStep: Long = 0
        private set

    private val total: Long get() = _state.value?.totalSteps ?: 0

    /** Sets the number of steps done. */
    fun update(done: Long) {
        currentStep = done
        _value.value = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
    }

    /** Changes what the progress says it is doing. */
    fun update(description: LocalizableString) = _state.update { it?.copy(title = description) }

    fun advance(steps: Long) = update(currentStep + steps)

    fun totalSteps(total: Long) {
        _state.update { it?.copy(totalSteps = total) }
        update(currentStep)
    }

    /** Starts over for a new stage of the action. */
    fun reset(type: Progress.ProgressType, steps: Int, description: LocalizableString, showProgress: Boolean) {
        _state.update {
            it?.copy(title = description, type = if (showProgress) type else Progress.ProgressType.HIDDEN, totalSteps = steps.toLong(), isFinished = false)
        }
        update(0)
    }

    fun cancel(message: LocalizableString) = _state.update { it?.copy(title = message, isCanceled = true) }

    override fun cancel() = _state.update { it?.copy(isCanceled = true) }

    override fun close() = _state.update { it?.copy(isFinished = true) }
}

/** Suspends until this action is closed (finished) or cancelled. */
suspend fun Progress.awaitFinish() {
    state.first { it == null || it.isFinished || it.isCanceled }
}
