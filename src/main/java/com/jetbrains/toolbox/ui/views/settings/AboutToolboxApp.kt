/*
 * Renders an about screen as a full-size, top-aligned column: an app card built from the model's
 * state and the self-update state, a delimiter, then a list of links. User actions go back to the
 * model through callbacks, and the composable keeps no state of its own. Each link's click handler
 * passes a category key ("homepage", "documentation", "blog", "issuetracker") to the model.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.tools.model.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.REPORT_ISSUE_URL
import com.jetbrains.toolbox.ui.components.HomepageLink
import com.jetbrains.toolbox.ui.components.ToolLink
import com.jetbrains.toolbox.ui.components.ToolLinksList
import com.jetbrains.toolbox.ui.components.layout.ViewDelimiter
import com.jetbrains.toolbox.ui.components.layout.defaultCardContentPadding
import com.jetbrains.toolbox.ui.views.settings.components.AppCard
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.app.desktop.compose.unit

@Composable
fun AboutToolboxApp(updates: SelfUpdateViewState, model: SettingsViewModel.About) {
  val i18n = LocalI18n.current

  Column(
    modifier = Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    AppCard(
      model.state,
      updates,
      PaddingValues(start = 0.unit, top  = defaultCardContentPadding.calculateTopPadding(), end = 0.unit,
                    bottom = defaultCardContentPadding.calculateBottomPadding())
    ) {
      // The trailing lambda given to AppCard is its action callback and forwards to the model's
      // log-files handler.
      model.onShowLogFilesClick()
    }

    ViewDelimiter()

    ToolLinksList {
      // The homepage address goes through translation, so a locale can supply a different address.
      val homepageUrl = i18n.tr("https://jb.gg/toolbox-app")

      HomepageLink(WellKnownApplications.toolbox,  "Toolbox App", homepageUrl) {
        model.onLinkClick("homepage")
      }

      ToolLink(ProductOverviewAdditionalLink("documentation", i18n.tr("FAQ"), "https://links.example/toolbox-app-faq")) {
        model.onLinkClick("documentation")
      }

      // This link and the FAQ link share both the "documentation" id and click key, so the model
      // gets the same key from either one.
      ToolLink(ProductOverviewAdditionalLink("documentation", i18n.tr("Keyboard navigation"), "https://links.example/toolbox-app-shortcuts")) {
        model.onLinkClick("documentation")
      }

      ToolLink(ProductOverviewAdditionalLink("blog", i18n.tr("Blog and social media"), "https://links.example/toolbox-app-social")) {
        model.onLinkClick("blog")
      }

      ToolLink(ProductOverviewAdditionalLink("issuetracker", i18n.tr("Report an issue"), REPORT_ISSUE_URL)) {
        model.onLinkClick("issuetracker")
      }
    }
  }
}
