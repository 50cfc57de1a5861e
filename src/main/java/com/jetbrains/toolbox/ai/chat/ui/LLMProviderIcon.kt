package com.jetbrains.toolbox.ai.chat.ui

import com.jetbrains.toolbox.ai.chat.llm.LLMProvider
import com.jetbrains.toolbox.platform.image.ImageKey

/** The logo of a model provider; no provider logos ship, so the picker and chips show the names alone. */
val LLMProvider.icon: ImageKey? get() = null
