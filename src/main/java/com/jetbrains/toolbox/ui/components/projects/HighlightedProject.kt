package com.jetbrains.toolbox.ui.components.projects

import com.jetbrains.toolbox.tools.model.ProjectId
import org.jetbrains.crystal.decorations.HighlightTarget

/**
 * A wrapper around [ProjectId] that implements [HighlightTarget].
 */
@JvmInline
value class HighlightedProject(private val id: ProjectId) : HighlightTarget
