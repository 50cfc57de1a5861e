/*
 * Turns a stored chat's messages, in order, into the widgets the message roster shows. Function
 * calls and their responses fold into a FunctionCallWidget keyed by function id.
 * findLastFunctionWidget locates that widget, and it is then replaced with an updated copy.
 * toCallInfo seeds each new call. Each resulting widget is paired with a flag that is true only
 * for the last one.
 */
package com.jetbrains.toolbox.ai.chat.ui.widgets

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.common.ai.TextGenerationSpeed
import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.message.FunctionResponseEvent
import org.tinylog.kotlin.Logger

sealed interface MessageRosterWidget {
    sealed interface AssistantWidget : MessageRosterWidget {
        val text: String
        val generationSpeed: TextGenerationSpeed
    }

    data class SystemWidget(private val text: String) : MessageRosterWidget
    data class UserWidget(val text: String) : MessageRosterWidget
    data class AssistantInProgressWidget(override val text: String, override val generationSpeed: TextGenerationSpeed) : AssistantWidget
    data class AssistantCompletedWidget(override val text: String) : AssistantWidget {
        override val generationSpeed: TextGenerationSpeed = TextGenerationSpeed.ZERO
    }
    /**
     * Keyed by function id, so one widget gathers several calls and their responses.
     */
    data class FunctionCallWidget(val callsInfo: Map<String, FunctionCallInfo>) : MessageRosterWidget
    data class InteractiveRequestWidget(val content: @Composable () -> Unit) : MessageRosterWidget
}

/**
 * Example: [User, Call a, Response a, User] gives UserWidget, one FunctionCallWidget, then
 * UserWidget, and only the last pair is flagged true. No messages give an empty list.
 */
fun ChatStorageEntity.toRosterWidgets(): List<Pair<MessageRosterWidget, Boolean>> = buildList {
    for (message in messages) when (message) {
        is ChatMessage.User -> add(MessageRosterWidget.UserWidget(message.text))

        // Converted to User or AssistantCompleted when the chat storages migrate; otherwise not shown.
        is ChatMessage.Simple -> Unit

        is ChatMessage.System -> add(MessageRosterWidget.SystemWidget(message.text))

        is ChatMessage.AssistantInProgress -> add(
            MessageRosterWidget.AssistantInProgressWidget(
                message.text,
                message.generationSpeed
            )
        )

        is ChatMessage.AssistantCompleted -> add(MessageRosterWidget.AssistantCompletedWidget(message.text))

        is ChatMessage.FunctionCall -> {
            // The merged widget is removed and re-added at the end, so it moves after any
            // interactive requests that trailed it. If there is none, a new empty widget starts.
            val last = findLastFunctionWidget(this)?.also { remove(it) }
                ?: MessageRosterWidget.FunctionCallWidget(emptyMap())
            // A repeated function id replaces the earlier entry.
            val callsInfo = last.callsInfo + (message.functionId to message.toCallInfo())
            add(last.copy(callsInfo = callsInfo))
        }

        is ChatMessage.FunctionResponse -> {
            val last = findLastFunctionWidget(this)
            val call = last?.callsInfo?.get(message.functionId)
            // A response with no matching call in the last function widget is logged and dropped,
            // and the loop moves on.
            if (last == null || call == null) {
                Logger.error { "Function response cannot be bound to function call. Skipped" }
                continue
            }
            val response = message.state
            val newCall = call.copy(completed = message.completed, state = response)
            // Removing the key before adding it moves this entry to the end of the map's iteration
            // order.
            val callsInfo = (last.callsInfo - message.functionId) + (message.functionId to newCall)
            // Unlike a call, a response keeps the widget at its position, so trailing interactive
            // requests stay after it.
            val index = indexOf(last)
            remove(last)
            add(index, last.copy(callsInfo = callsInfo))
        }

        is ChatMessage.FunctionInteractiveRequest -> add(
            MessageRosterWidget.InteractiveRequestWidget(
                renderToCompose(message, this@toRosterWidgets)
            )
        )
    }
}.let { list -> list.mapIndexed { index, it -> it to (index == list.lastIndex) } }

// Last function call widget, looking past any trailing interactive requests.
private fun findLastFunctionWidget(list: List<MessageRosterWidget>): MessageRosterWidget.FunctionCallWidget? {
    // For [Call, Interactive, Interactive] this returns the call widget. For [User, Interactive]
    // it returns null.
    return list.dropLastWhile { it is MessageRosterWidget.InteractiveRequestWidget }.lastOrNull() as? MessageRosterWidget.FunctionCallWidget
}

/**
 * Calls start uncompleted with an empty response until a FunctionResponse updates them.
 */
private fun ChatMessage.FunctionCall.toCallInfo() =
    FunctionCallInfo(info.name, info.group, completed = false, state = FunctionResponseEvent.EmptyResponse)
