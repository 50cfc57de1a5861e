package com.jetbrains.toolbox.ai.chat.ui

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

/** The widest the messages and the input grow in a wide window. */
val maxChatWidth = 800.dp

/** The sizes of the chat windows: the quick chat popup and the chat dialog it opens into. */
object AI_CHAT_SIZES {
    val SPOTLIGHT_SIZE = DpSize(640.dp, 120.dp)
    val DIALOG_SIZE = DpSize(640.dp, 560.dp)
    val DIALOG_MIN_SIZE = DpSize(400.dp, 300.dp)
}
