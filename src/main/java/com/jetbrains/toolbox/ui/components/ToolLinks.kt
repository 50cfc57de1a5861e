/*
 * Composable building blocks that render tool-related links as icon-labelled Link widgets stacked
 * in a spaced column. ToolLinks turns a list of view states into ToolLink rows whose clicks log a
 * usage counter, then appends any caller-supplied links. Each icon is looked up by the link's type
 * string, and unknown types fall back to the generic link icon. NewOtherVersionsLink navigates
 * inside the app instead of opening a URL.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.images.internal.ThirdPartyImageKeys
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.ToolLinkViewState
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.SpacedColumn

private val ICON_SIZE = getUnit(2)
private val LINK_PADDING = getUnit(1.5)

/**
 * Lookup is an exact, case-sensitive string match, so a type such as "Homepage" misses and callers
 * substitute GenericImageKeys.link.
 */
private val iconsByLinkType: Map<String, ImageKey> = mapOf(
  "homepage" to GenericImageKeys.home,
  "documentation" to GenericImageKeys.documentation,
  "blog" to GenericImageKeys.blog,
  "slack" to ThirdPartyImageKeys.slack,
  "twitter" to ThirdPartyImageKeys.x,
  "youtube" to ThirdPartyImageKeys.youTube,
  "feedback" to GenericImageKeys.feedback,
  "issuetracker" to GenericImageKeys.issueTracker,
  "whatsnew" to GenericImageKeys.whatsNew,
  "other" to GenericImageKeys.link,
)

@Composable
fun ToolLinks(
  links: List<ToolLinkViewState>,
  customLinks: (@Composable () -> Unit)? = null,
) {
  // Read once here because CompositionLocal.current only works during composition, while the
  // onClick lambdas below run later, outside it.
  val statisticsManager = LocalStatisticsManager.current
  ToolLinksList {
    for (link in links) {
      ToolLink(
        link,
        onClick = {
          statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
            action = FusEnums.UIAction.OPEN
            generator = FusEnums.UIGenerator.MOUSE
            // The tool id and link type are taken from the same view state that was rendered, so
            // each click is attributed to its own link.
            tool = link.toolId
            linkType = link.type
          }
        })
    }

    // Rendered after the built-in links and inside the same column, so custom links share the
    // spacing, but their clicks are not logged here.
    customLinks?.invoke()
  }
}

@Composable
fun HomepageLink(
  toolId: ToolId,
  productName: String,
  url: String,
  onClick: () -> Unit = {},
) {
  val t = LocalI18n.current
  // The label substitutes productName for the appName placeholder; no statistics are logged unless
  // the caller's onClick does so.
  ToolLink(
    link = ToolLinkViewState(
      toolId,
      "homepage",
      t.tr("{{appName}} homepage", "appName" to productName),
      url,
    ),
    onClick = onClick,
  )
}

@Composable
fun NewOtherVersionsLink(
  toolId: ToolId,
  toolName: String,
  enabled: Boolean = true,
) {
  val navigator = LocalNavigator.current
  val t = LocalI18n.current
  // Captured during composition so the navigation target carries the environment this screen was
  // shown for.
  val remoteEnvironmentId = LocalRemoteEnvironmentId.current

  Link(
    text = t.tr("Install other versions"),
    leadingIcon = GenericImageKeys.download,
    leadingIconSize = ICON_SIZE,
    enabled = enabled,
    onClick = { navigator.navigate(Screen.NewToolVersions(remoteEnvironmentId, toolId, toolName)) },
  )
}

@Composable
fun ToolLink(
  link: ToolLinkViewState,
  external: Boolean = true,
  onClick: () -> Unit = {},
) {
  Link(
    text = link.text,
    url = link.url,
    leadingIcon = iconsByLinkType[link.type] ?: GenericImageKeys.link,
    leadingIconSize = ICON_SIZE,
    external = external,
    onClick = onClick,
  )
}

@Composable
fun ToolLink(
  productLink: ProductOverviewAdditionalLink,
  external: Boolean = true,
  onClick: () -> Unit = {},
) {
  val t = LocalI18n.current
  Link(
    text = t.tr(productLink.name),
    url = t.tr(productLink.link),
    leadingIcon = iconsByLinkType[productLink.type] ?: GenericImageKeys.link,
    leadingIconSize = ICON_SIZE,
    external = external,
    onClick = onClick,
  )
}

@Composable
fun ToolLinksList(
  modifier: Modifier = Modifier,
  links: @Composable () -> Unit,
) {
  // Items are separated by LINK_PADDING, i.e. getUnit(1.5).
  SpacedColumn(spacing = LINK_PADDING, modifier = modifier) {
    links()
  }
}
