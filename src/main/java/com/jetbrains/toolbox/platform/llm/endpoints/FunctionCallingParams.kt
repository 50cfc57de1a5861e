/*
 * Holds a return text, an error flag, an integer duration and a progress flag.
 */
package com.jetbrains.toolbox.platform.llm.endpoints

internal data class FunctionCallingParams(
    val returnText: String,
    val returnAsError: Boolean,
    val duration: Int,
    val showProgress: Boolean,
)
