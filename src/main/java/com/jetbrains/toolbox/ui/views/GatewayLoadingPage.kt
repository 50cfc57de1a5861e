/*
 * Renders the loading screen for a provider's page or environment. The two public composables
 * differ only in their outer frame, one with the main header and one a plain view. Both title the
 * view with the provider name and delegate the body to one shared private composable, which shows
 * a loader with a message and a report-issue link.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.generateReportIssueUrl
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.ui.components.layout.views.GatewayView
import com.jetbrains.toolbox.ui.components.layout.views.GatewayViewWithMainHeader
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.defaultTabHeight
import org.jetbrains.crystal.layout.VSpacer
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

@Composable
fun GatewayProviderLoadingPage(
  providerName: String,
  backgroundColors: BackgroundColors,
  contentModifier: Modifier = Modifier,
) {
  // Header frame; the caller's modifier goes to the content area rather than the whole view.
  GatewayViewWithMainHeader(
    viewTitle = ViewTitle(providerName.notr()),
    backgroundColors = backgroundColors,
    contentModifier = contentModifier,
  ) {
    CommonLoadingPageContent(providerName)
  }
}

@Composable
fun GatewayEnvironmentLoadingPage(
  providerName: String,
  backgroundColors: BackgroundColors,
  contentModifier: Modifier = Modifier,
) {
  GatewayView(
    viewTitle = ViewTitle(providerName.notr()),
    backgroundColors = backgroundColors,
    modifier = contentModifier,
  ) {
    CommonLoadingPageContent(providerName)
  }
}

@Composable
private fun CommonLoadingPageContent(providerName: String) {
  val i18n = localI18n.current
  // Captured during composition so the link callback below can use the platform URI handler.
  val linkHandler = LocalUriHandler.current
  // The bottom padding equal to the tab height shifts the vertically centred content upward by
  // that amount.
  Column(
    modifier = Modifier
      .fillMaxSize()
      .padding(bottom = defaultTabHeight)
      .width(200.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Loader {
      // The provider name fills the "plugin" placeholder, e.g. "Loading Foo page…" for "Foo".
      SecondaryText(i18n.tr("Loading {{plugin}} page…", "plugin" to providerName))
    }
    VSpacer(24.dp)
    WithContentColor(CrystalPalette.General.secondaryText.current) {
      // The [url] tag makes "Report issue" a link whose target is the generated report URL for
      // this provider; clicks open it through the captured handler.
      TaggedText(
        text = i18n.tr(
          "[url]{{youTrackUrl}}|Report issue[/url]",
          "youTrackUrl" to generateReportIssueUrl(providerName),
        ),
        onLinkClick = linkHandler::openUri
      )
    }
  }
}
