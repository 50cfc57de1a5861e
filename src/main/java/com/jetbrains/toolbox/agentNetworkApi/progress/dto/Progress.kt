package com.jetbrains.toolbox.agentNetworkApi.progress.dto

import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import kotlinx.serialization.Serializable

@Serializable
data class NetworkProgressId(val value: String)

@Serializable
enum class ProgressTypeDto { HIDDEN, INDETERMINATE, NORMAL }

/** A piece of work on the agent, as the client shows it. */
@Serializable
data class NetworkProgressState(
    val title: LocalizableStringDto,
    val type: ProgressTypeDto,
    val totalSteps: Int,
    val isCancelable: Boolean,
    val isCanceled: Boolean,
    val error: LocalizableStringDto?,
    val isFinished: Boolean,
)

/** The progress is gone on the agent's side. */
class NetworkProgressNotFoundException(message: String) : RuntimeException(message)
