package com.jetbrains.toolbox.ai.chat.llm

import kotlinx.serialization.Serializable

/** Who serves a model, as the model picker groups them. */
@Serializable
data class LLMProvider(val id: String, val display: String)

/** One model the AI gateway offers: [id] is what requests name, [display] what the picker shows. */
@Serializable
data class LLMPointer(val id: String, val display: String, val provider: LLMProvider)
