package com.jetbrains.toolbox.ui.widget.model

import kotlinx.serialization.Serializable

/** Identifier for a widget section. */
@Serializable
public data class SectionId(public val id: String)
