package com.jetbrains.toolbox.gateway.impl

/** A fix offered to the thin client with a problem report: its [text] and what runs when chosen. */
data class ProblemFix(val text: String, val action: () -> Unit, val isRepeatable: Boolean = false)
