package com.jetbrains.toolbox.ai.chat.ui.widgets

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.common.ai.TextGenerationSpeed

sealed interface MessageRosterWidget {
    sealed interface AssistantWidget : MessageRosterWidget {
        val text: String
        val generationSpeed: TextGenerationSpeed
    }

    /**
     * text is private, so outside code cannot read it, though equals and toString still use it.
     */
    data class SystemWidget(private val text: String) : MessageRosterWidget
    data class UserWidget(val text: String) : MessageRosterWidget
    data class AssistantInProgressWidget(override val text: String, override val generationSpeed: TextGenerationSpeed) : AssistantWidget
    data class AssistantCompletedWidget(override val text: String) : AssistantWidget {
        /**
         * Not a constructor parameter, so it is always ZERO and left out of equals and copy.
         */
        override val generationSpeed: TextGenerationSpeed = TextGenerationSpeed.ZERO
    }
    data class FunctionCallWidget(val callsInfo: Map<String, FunctionCallInfo>) : MessageRosterWidget
    data class InteractiveRequestWidget(val content: @Composable () -> Unit) : MessageRosterWidget
}
