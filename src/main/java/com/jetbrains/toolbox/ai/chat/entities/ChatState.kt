package com.jetbrains.toolbox.ai.chat.entities

import kotlinx.serialization.Serializable

/** What a chat session is doing: waiting for the user, waiting for the model, or running the functions it called. */
@Serializable
enum class ChatState { Idle, Processing, FunctionsCalling }
