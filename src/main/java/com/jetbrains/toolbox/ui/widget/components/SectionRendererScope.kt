/*
 * Implements the renderer scope interface by holding the id of the section being rendered.
 */
package com.jetbrains.toolbox.ui.widget.components

import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRendererScope

internal class SectionRendererScope(
  override val sectionId: SectionId,
) : WidgetSectionRendererScope
