/*
 * Shows a plugin's about screen. It looks up a view model by plugin id and navigates back when
 * there is none. Otherwise it shows the description, organization, authors and source-code link,
 * all read from the view model's state flow. A footer appears only when the plugin is not
 * installed yet: bundled plugins get an Enable button, and other plugins get an Install button
 * that cross-fades into a progress loader while an action runs. Both buttons call the view model's
 * install method.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.PluginViewManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.navigation.NavigateBackEffect
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.layout.SpacedColumn
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.viewmodel.gateway.AboutPluginViewModel
import org.jetbrains.crystal.Button
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.animations.FastFadeInOut

/**
 * Renders the about-plugin screen for the plugin id carried by each screen value.
 */
class GatewayAboutPluginView(private val pluginViewManager: PluginViewManager) : UiRenderer<Screen.GatewayAboutPlugin> {

  @Composable
  override fun render(data: Screen.GatewayAboutPlugin) {
    val viewModel = pluginViewManager.aboutPlugin(data.pluginId)
    // A null view model means there is nothing to show, so the screen navigates back instead of
    // drawing a view.
    if (viewModel == null) {
      NavigateBackEffect()
    }
    else {
      return View(data) {
        val i18n = localI18n.current
        val uriHandler = LocalUriHandler.current
        // Collecting the flow as state makes the whole section recompose whenever the view model
        // publishes a new state.
        val viewState by viewModel.state.collectAsState()
        val availablePluginViewState = viewState.availablePlugin

        // A null footer leaves the section without any footer, so installed plugins show no action
        // button.
        section.fill(
          footer  = if (viewState.alreadyInstalled) null else {
            {
                if (availablePluginViewState.bundled) {
                  BundledPluginViewFooter(viewModel)
                } else {
                  MarketplacePluginViewFooter(viewModel)
                }
            }
          },
        ) {
          Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(availablePluginViewState.description.description)
            separator()

            SpacedColumn(3.unit) {
              val headerTypography = MaterialTheme.typography.h4

              // Links are rendered through TaggedText's [url]target|label[/url] markup
              availablePluginViewState.description.organization?.let { organization ->
                PluginMetadataEntry(
                  title = { Text(i18n.tr("Organization"), style = headerTypography) },
                  content = {
                    val linkToWebsite = i18n.tr("Website")
                    TaggedText(when {
                      // An organization without a URL shows only its name. For name "X" and URL
                      // "u", the text becomes "X   [url]u|Website[/url]", with the localized
                      // "Website" as the label.
                      organization.url == null -> organization.name
                      else -> "${organization.name}   [url]${organization.url}|$linkToWebsite[/url]"
                    }, onLinkClick = remember(uriHandler) { uriHandler::openUri })
                  }
                )
              }

              // A null or empty author list hides the whole Authors entry rather than showing an
              // empty heading.
              availablePluginViewState.description.authors?.takeIf { it.isNotEmpty() }?.let { authors ->
                PluginMetadataEntry(
                  title = { Text(i18n.tr("Authors"), style = headerTypography) },
                  content = {
                    SpacedColumn(1.unit) {
                      authors.forEach {
                        val linkToProfile = i18n.tr("Profile")
                        // A blank link counts as no link, so that author is shown as a plain
                        // bullet with no Profile link.
                        when (it.link?.takeIf { it.isNotBlank() }) {
                          null -> TaggedText("\u2022  ${it.name}")
                          else -> TaggedText("\u2022  ${it.name}   [url]${it.link}|$linkToProfile[/url]", onLinkClick = remember(uriHandler) { uriHandler::openUri })
                        }
                      }
                    }
                  }
                )
              }

              // A null or blank source URL hides the entry, and the markup here has no label part.
              availablePluginViewState.description.sourceCodeUrl?.takeIf { it.isNotBlank() }?.let { url ->
                PluginMetadataEntry(
                  title = { Text(i18n.tr("Source code"), style = headerTypography) },
                  content = {
                    TaggedText("[url]${url}[/url]", onLinkClick = remember(uriHandler) { uriHandler::openUri })
                  }
                )
              }
            }
          }
        }
      }
    }
  }
}

/**
 * Stacks a title slot above a content slot, one unit apart, with both aligned to the top start.
 */
@Composable
internal fun PluginMetadataEntry(title: @Composable () -> Unit, content: @Composable () -> Unit, modifier: Modifier = Modifier.Companion) {
    SpacedColumn(
        getUnit(1), modifier
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            title()
        }
        Box(contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}

@Composable
internal fun MarketplacePluginViewFooter(viewModel: AboutPluginViewModel) {
    val i18n = localI18n.current
    val state by viewModel.state.collectAsState()
    val availablePlugin = state.availablePlugin
    // Progress shows exactly when the plugin has an action in progress, so the button and the
    // loader never fade in together.
    val shouldShowProgress = availablePlugin.actionProgress != null

    // The install button and the progress loader cross-fade while an action is running.
    Box(contentAlignment = Alignment.TopStart) {
        // The two fades share one box with opposite visibility, so one fades out while the other
        // fades in at the same place.
        FastFadeInOut(
            visible = !shouldShowProgress
        ) {
            Button(
                text = i18n.tr("Install {{pluginName}}", "pluginName" to availablePlugin.name), enabled = true, onClick = { viewModel.install() })
        }

        FastFadeInOut(
            visible = shouldShowProgress
        ) {
            // Checked again here because the fade can still be drawing its content after the
            // progress has become null.
            availablePlugin.actionProgress?.let {
                // The progress value and the action state are separate flows, so each is collected
                // on its own to keep the loader current.
                val progress by it.value.collectAsState()
                val state by it.state.collectAsState()

                Loader(
                    Modifier.heightIn(
                        min = getUnit(3),
                    ), progress, content = {
                        Text(
                            text = state?.title?.localize(i18n).orEmpty()
                        )
                    })
            }
        }
    }
}

@Composable
internal fun BundledPluginViewFooter(viewModel: AboutPluginViewModel) {
    val i18n = localI18n.current
    val state by viewModel.state.collectAsState()
    val availablePlugin = state.availablePlugin

    // Enabling a bundled plugin goes through the same install call as the marketplace footer; only
    // the label differs.
    Button(text = i18n.tr("Enable {{pluginName}}", "pluginName" to availablePlugin.name), enabled = true, onClick = { viewModel.install() })
}
