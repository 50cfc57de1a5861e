package com.jetbrains.toolbox.ui.views

import org.jetbrains.crystal.decorations.HighlightTarget

/**
 * This class is a concrete HighlightTarget implementation for a specific piece of model data.
 *
 * The model data must provide an ID that's unique globally; targets are equal when their IDs are equal.
 */
@JvmInline value class HighlightedEnvironment(val id: String) : HighlightTarget
