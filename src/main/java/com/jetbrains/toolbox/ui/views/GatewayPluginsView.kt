/*
 * Renders the plugins screen from a view model's state: installed plugins first, then either a
 * loader or a collapsible list of available plugins, with an empty placeholder when there is
 * nothing to show. GatewayPluginsView collects the state and passes callbacks down through the
 * list composables to each item. Item buttons and menus call back to the view model (install,
 * update, uninstall, update all) or to the navigator. Each item keeps a context-menu flag that
 * both its right-click handler and its menu anchor use, and a running action shows a progress bar
 * under the item description and disables that item's action buttons.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.PluginViewManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.localNavigator
import com.jetbrains.toolbox.ui.rememberComputationScope
import com.jetbrains.toolbox.viewmodel.PluginsListViewModel
import com.jetbrains.toolbox.ui.components.Loader
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.ProgressTooltip
import com.jetbrains.toolbox.ui.components.UpdateAllLink
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.viewmodel.AvailablePluginViewState
import com.jetbrains.toolbox.viewmodel.InstalledPluginViewState
import com.jetbrains.toolbox.viewmodel.PluginViewState
import kotlinx.coroutines.flow.sample
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Image
import com.jetbrains.toolbox.platform.ui.images.uiImage
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.onSecondaryClick
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.testing.LocalTestingEnvironment
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor
import com.jetbrains.toolbox.ui.navigation.updateAll

/**
 * Screen renderer for Screen.GatewayPlugins. It builds the view model inside the composition and
 * turns each state change into a full re-render of both sections.
 */
class GatewayPluginsView(private val pluginViewManager: PluginViewManager) : UiRenderer<Screen.GatewayPlugins> {
  @Composable
  override fun render(data: Screen.GatewayPlugins) {
    View(data, content = {
      val coroutineScope = rememberComputationScope()
      val viewModel = remember(coroutineScope) {
        // Keyed on the computation scope, so the same view model survives recompositions and is
        // only rebuilt when the scope itself changes. Its work runs in that scope.
        pluginViewManager.pluginsList(coroutineScope)
      }
      val viewState by viewModel.state.collectAsState()

      if (viewState.installed.isEmpty() && !viewState.isLoading() && viewState.available.isEmpty()) {
        // Shown only when both lists are empty and loading has finished. While loading with
        // nothing installed, the else branch runs instead and shows the loader.
        EmptyPluginsList()
      }
      else {
        scrollableArea {
          // Read once here so that the overview callbacks of both sections navigate through the
          // same navigator.
          val navigator = localNavigator.current

          // The installed section does not depend on loading, so installed plugins stay visible
          // while the available list is still being fetched.
          if (viewState.installed.isNotEmpty()) {
            section.list {
              InstalledPluginsList(
                viewState.installed,
                viewState.updatesReadyToApply,
                onUpdateAll = { viewModel.updateAll() },
                onUpdate = { plugin -> viewModel.update(plugin.id) },
                onUninstall = { plugin -> viewModel.uninstall(plugin.id) },
                onOverview = { plugin -> navigator.navigateToPlugin(plugin) }
              )
            }
          }

          // While loading, the loader takes the place of the available section, even if stale
          // available entries exist. For example, with 3 installed plugins and loading in
          // progress, the screen shows the installed list followed by the loader.
          if (viewState.isLoading()) {
            Loader(modifier = Modifier.fillMaxWidth().wrapContentWidth())
          }
          else if (viewState.available.isNotEmpty()) {
            section.list {
              AvailablePluginsList(
                viewState.available,
                onInstall = { plugin -> viewModel.install(plugin.id) },
                onOverview = { plugin -> navigator.navigateToPlugin(plugin) })
            }
          }
        }
      }
    })
  }
}

/**
 * Shared by installed and available items so that both kinds of rows line up. The values are in
 * getUnit steps, with a smaller end inset where the action buttons sit.
 */
private val PluginItemPadding = PaddingValues(start = getUnit(2), top = getUnit(1), end = getUnit(0.5), bottom = getUnit(1))
/**
 * Tint applied to every plugin icon. It is resolved through .current at draw time, so it follows
 * the active theme.
 */
private val PluginMaskedIconColor = ThemeColor(CrystalPalette.Grays.black60, CrystalPalette.Grays.white83)

@Composable
private fun EmptyPluginsList() {
    val i18n = LocalI18n.current
    NoContent(i18n.tr("No plugins available"), Modifier.fillMaxSize())
}

@Composable
private fun InstalledPluginsList(
    installed: List<InstalledPluginViewState>,
    updatesReadyToApply: Boolean,
    onUpdateAll: () -> Unit,
    onUpdate: (PluginViewState) -> Unit,
    onUninstall: (PluginViewState) -> Unit,
    onOverview: (PluginViewState) -> Unit
) {
    val i18n = LocalI18n.current
    // The header cannot be clicked (enabled = false, no onHeaderClick), so this section cannot be
    // collapsed. The "update all" link in the header fades in and out with updatesReadyToApply.
    CollapsibleColumn(
        titleContent = { Text(i18n.trc("Installed plugins list header title", "Installed")) },
        accessibleContent = i18n.tr("Installed plugins list"),
        enabled = false,
        onHeaderClick = null,
        customContent = {
            FastFadeInOut(updatesReadyToApply) {
                UpdateAllLink(onClick = { onUpdateAll() })
            }
        }
    ) {
        // One row per installed plugin, in list order. Each callback captures its own loop
        // element, so it acts on that row's plugin.
        for (installedPlugin in installed) {
            InstalledPlugin(
                installedPlugin,
                onUpdateRequest = { onUpdate(installedPlugin) },
                onUninstallRequest = { onUninstall(installedPlugin) },
                onOverviewRequest = { onOverview(installedPlugin) },
            )
        }
    }
}

@Composable
private fun AvailablePluginsList(
    available: List<AvailablePluginViewState>,
    onInstall: (PluginViewState) -> Unit,
    onOverview: (PluginViewState) -> Unit
) {
    val i18n = LocalI18n.current
    // The available section starts collapsed, and each header click flips it. The flag is
    // remembered in this composable, so it resets if the list leaves the composition, for example
    // while the loader replaces it.
    var hideAvailablePlugins by remember { mutableStateOf(true) }
    CollapsibleColumn(
        titleContent = { Text(i18n.trc("Available plugins list header title", "Available")) },
        accessibleContent = i18n.tr("Available plugins list"),
        expanded = !hideAvailablePlugins,
        onHeaderClick = { hideAvailablePlugins = !hideAvailablePlugins }
    ) {
        for (availablePlugin in available) {
            AvailablePlugin(
                availablePlugin,
                onInstallRequest = { onInstall(availablePlugin) },
                onOverviewRequest = { onOverview(availablePlugin) },
            )
        }
    }
}

@Composable
fun DynamicUpdatePluginButton(plugin: InstalledPluginViewState, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val i18n = LocalI18n.current
    plugin.update?.let {
        TooltipArea(
            modifier = modifier,
            text = "${plugin.name} ${it.version}"
        ) {
            Button(
                text = i18n.tr("Update"),
                enabled = plugin.actionProgress == null,
                primary = true,
                onClick = onClick
            )
        }
    }
}

@Composable
private fun PluginIcon(size: Dp, plugin: PluginViewState) {
    // ColorFilter.tint uses SrcIn blending by default, so the icon is drawn as a single-colour
    // silhouette in the theme colour.
    Image(
        modifier = Modifier.size(size),
        image = plugin.icon.uiImage,
        colorFilter = ColorFilter.tint(PluginMaskedIconColor.current)
    )
}

@Composable
private fun PluginTitle(plugin: PluginViewState) {
    Text(plugin.name)
}

@Composable
private fun PluginProgress(actionProgress: ActionProgress) {
    // In a testing environment, progress values are collected without sampling, so each value
    // shows up at once.
    val testOnly = LocalTestingEnvironment.current
    val i18n = LocalI18n.current
    // A null state gives an empty title line and falls through to the indeterminate bar below.
    val progressState by actionProgress.state.collectAsState()

    // A corner radius of half the stroke width rounds the ends of the progress bar.
    val progressModifier = Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2))


    SpacedColumn(spacing = getUnit(0.5), modifier = Modifier.fillMaxWidth()) {
        SecondaryText(text = progressState?.title?.localize(i18n).orEmpty())
        // Only NORMAL progress has a determinate value. Any other type, or no state at all, shows
        // an indeterminate bar.
        when(progressState?.type) {
            Progress.ProgressType.NORMAL -> {
                // The flow is read through .value.value, so it is a StateFlow: collection starts
                // from its current value and does not begin at zero.
                val progressValue by actionProgress.value.let {
                    if (testOnly) {
                        it
                    } else {
                        // Outside of tests, progress updates are sampled every 100 ms.
                        it.sample(100)
                    }
                }.collectAsState(actionProgress.value.value)

                // Created once with the first collected value. After that, only the LaunchedEffect
                // below moves it, so later values never reset it.
                val animatedProgress = remember { Animatable(progressValue) }

                // The tooltip shows the latest sampled value, while the bar shows the animated
                // value, which may still be catching up.
                ProgressTooltip(progress = progressValue) {
                    LinearProgressIndicator(animatedProgress.value, progressModifier)
                }

                // Restarted for each new sampled value, which cancels the running animation. If
                // the bar is at 0.3 on its way to 0.5 and 0.8 arrives, it animates from 0.3 to
                // 0.8.
                LaunchedEffect(progressValue) {
                    animatedProgress.animateTo(progressValue)
                }
            }
            else -> {
                LinearProgressIndicator(progressModifier)
            }
        }
    }
}

@Composable
private fun PluginDescription(
    descriptionContent: @Composable () -> Unit,
    progressContent: (@Composable () -> Unit)? = null
) {
    // Progress, when present, goes below the description. A null progressContent leaves only the
    // description.
    SpacedColumn(
        spacing = getUnit(0.75),
        modifier = Modifier.fillMaxWidth()
    ) {
        descriptionContent()

        progressContent?.invoke()
    }
}

@Composable
private fun InstalledPlugin(
    plugin: InstalledPluginViewState,
    modifier: Modifier = Modifier,
    onUpdateRequest: () -> Unit,
    onUninstallRequest: () -> Unit,
    onOverviewRequest: () -> Unit
) {
    val navigator = LocalNavigator.current
    // Shared with InstalledPluginMenu. Right-clicking the row sets it to true, and the menu reads
    // and resets it, so both ways of opening the menu act on one flag.
    val contextMenuExpandedState = remember { mutableStateOf(false) }

    // Clicking an installed row opens the provider screen for its dev environment. The About
    // screen is reached only through the menu.
    LargeItem(
        modifier = modifier.onSecondaryClick { contextMenuExpandedState.value = true },
        onClick = {
            navigator.navigate(Screen.GatewayProvider(plugin.devEnvironmentProviderId))
        },
        title = { PluginTitle(plugin) },
        icon = { size ->
            PluginIcon(size, plugin)
        },
        contentPadding = PluginItemPadding,
        action = {
            DynamicUpdatePluginButton(
                plugin = plugin,
                onClick = onUpdateRequest
            )

            InstalledPluginMenu(
                plugin = plugin,
                contextMenuExpandedState = contextMenuExpandedState,
                onUpdateRequest = onUpdateRequest,
                onUninstallRequest = onUninstallRequest,
                onOverviewRequest = onOverviewRequest
            )
        },
    ) {
        InstalledPluginDescription(plugin)
    }
}

@Composable
private fun InstalledPluginMenu(
    plugin: InstalledPluginViewState,
    contextMenuExpandedState: MutableState<Boolean>,
    onUpdateRequest: () -> Unit,
    onUninstallRequest: () -> Unit,
    onOverviewRequest: () -> Unit
) {
    val i18n = LocalI18n.current
    // The item list is rebuilt on every composition. The update entry and its separator exist only
    // while an update is pending. With no update, the menu is About, a separator, then Disable or
    // Uninstall.
    val menuItems = buildList {
        plugin.update?.let {
            add(
                MenuItem(
                    text = i18n.tr("Update to {{newVersion}}", "newVersion" to it.version),
                    enabled = plugin.actionProgress == null,
                    onClick = onUpdateRequest
                )
            )
            add(MenuSeparator())
        }
        add(
            MenuItem(
                text = i18n.tr("About {{pluginName}}", "pluginName" to plugin.name),
                onClick = onOverviewRequest
            )
        )
        add(MenuSeparator())
        // Disable or Uninstall is turned off while an action is running, which matches the Update
        // button.
        add(
            MenuItem(
                text = plugin.disableOrUninstallAction.localize(i18n),
                enabled = plugin.actionProgress == null,
                onClick = onUninstallRequest
            )
        )
    }
    ItemMenu(
        tooltip = i18n.tr("Plugin actions"),
        items = menuItems,
        expanded = contextMenuExpandedState,
        anchorContent = { tooltip ->
            MoreIcon(
                tooltip = tooltip,
                accessibleContent = i18n.tr("{{pluginName}} plugin menu", "pluginName" to plugin.name)
            )
        }
    )
}

@Composable
private fun InstalledPluginDescription(plugin: InstalledPluginViewState) {
    // Bundled plugins show the localized word "bundled" in place of a version number.
    val versionText = if (plugin.bundled) {
        LocalI18n.current.tr("bundled")
    } else {
        plugin.version.value
    }

    // For version 1.2, update 1.3 and vendor V, the text is "1.2 → 1.3 V". A bundled plugin with
    // no update shows just "bundled", because the vendor part is left out.
    val description = versionText + plugin.update?.let { " → ${it.version}" }.orEmpty() + if (plugin.bundled) {
        ""
    } else {
        " ${plugin.vendor}"
    }

    PluginDescription(
        { Text(description) },
        plugin.actionProgress?.let { progress -> @Composable { PluginProgress(progress) } }
    )
}

@Composable
private fun AvailablePlugin(
    plugin: AvailablePluginViewState,
    modifier: Modifier = Modifier,
    onInstallRequest: () -> Unit,
    onOverviewRequest: () -> Unit
) {
    val i18n = LocalI18n.current
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    // Unlike installed rows, clicking an available row opens the About screen directly.
    LargeItem(
        modifier = modifier.onSecondaryClick { contextMenuExpandedState.value = true },
        onClick = onOverviewRequest,
        title = { PluginTitle(plugin) },
        icon = { size -> PluginIcon(size, plugin) },
        contentPadding = PluginItemPadding,
        action = {
            Button(
                text = plugin.enableOrInstallAction.localize(i18n),
                enabled = plugin.actionProgress == null,
                onClick = onInstallRequest
            )

            AvailablePluginMenu(
                plugin,
                contextMenuExpandedState,
                onOverviewRequest
            )
        },
    ) {
        AvailablePluginDescription(plugin)
    }
}

@Composable
private fun AvailablePluginMenu(
    plugin: AvailablePluginViewState,
    contextMenuExpandedState: MutableState<Boolean>,
    onOverviewRequest: () -> Unit
) {
    val i18n = LocalI18n.current
    // Available plugins have only the About entry, because install is already the row's main
    // button.
    val menuItems = buildList {
        add(
            MenuItem(
                text = i18n.tr("About {{pluginName}}", "pluginName" to plugin.name),
                onClick = onOverviewRequest
            )
        )
    }
    ItemMenu(
        tooltip = i18n.tr("Plugin actions"),
        items = menuItems,
        expanded = contextMenuExpandedState,
        anchorContent = { tooltip ->
            MoreIcon(
                tooltip = tooltip,
                accessibleContent = i18n.tr("{{pluginName}} plugin menu", "pluginName" to plugin.name)
            )
        }
    )
}

@Composable
private fun AvailablePluginDescription(plugin: AvailablePluginViewState) {
    val i18n = LocalI18n.current
    // The description text is used as the translation key passed to i18n.tr. Progress appears
    // under it only while an action runs.
    PluginDescription(
        descriptionContent = {
            Text(
                i18n.tr(plugin.description.description)
            )
        },
        plugin.actionProgress?.let { progress ->
            @Composable { PluginProgress(progress) }
        }
    )
}

/**
 * Bundled plugins are offered Enable in place of Install. This getter only picks the label; the
 * click still goes to onInstall.
 */
private val PluginViewState.enableOrInstallAction: LocalizableString
    get() = if (bundled) {
        trl("Enable")
    } else {
        trl("Install")
    }

/**
 * Bundled plugins are offered Disable in place of Uninstall. This getter only picks the label; the
 * click still goes to onUninstall.
 */
private val PluginViewState.disableOrUninstallAction: LocalizableString
    get() = if (bundled) {
        trl("Disable")
    } else {
        trl("Uninstall")
    }

/**
 * Opens the About screen, passing both the plugin id and its display name.
 */
private fun Navigator.navigateToPlugin(plugin: PluginViewState) {
    navigate(
        Screen.GatewayAboutPlugin(
            pluginId = plugin.id,
            pluginName = plugin.name
        )
    )
}
