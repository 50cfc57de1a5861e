/*
 * Renders one organization's name as a collapsible item title, described by the translated
 * "Projects from Space" text, when invoked inside a composition.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.i18n.gettext.I18n

internal class ProjectsListOrganizationTitle(private val organizationName: String, private val i18n: I18n) {

  @Composable
  operator fun invoke() {
    ItemTitle(
      title = organizationName,
      titleContent = titleSpaceIconContent,
      isCollapsable = true,
      description = i18n.tr("Projects from Space")
    )
  }

}
