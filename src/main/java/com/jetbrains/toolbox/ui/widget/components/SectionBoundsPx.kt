package com.jetbrains.toolbox.ui.widget.components

/**
 * Per-section bounds in both content and viewport pixels.
 *
 * - [topInContentPx]: top of the section measured from the content's origin.
 * - [bottomInContentPx]: bottom of the section measured from the content's origin.
 * - [topInViewportPx]: top of the section measured from the viewport's origin.
 */
internal data class SectionBoundsPx(
  val topInViewportPx: Int,
  val topInContentPx: Int,
  val bottomInContentPx: Int,
)
