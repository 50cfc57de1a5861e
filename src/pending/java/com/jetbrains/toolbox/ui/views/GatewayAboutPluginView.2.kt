package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.viewmodel.gateway.AboutPluginViewModel
import org.jetbrains.crystal.Button
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.layout.SpacedColumn

@Composable
internal fun PluginMetadataEntry(name: @Composable () -> Unit, value: @Composable () -> Unit, modifier: Modifier = Modifier.Companion) {
    SpacedColumn(
        getUnit(1), modifier
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            name()
        }
        Box(contentAlignment = Alignment.TopStart) {
            value()
        }
    }
}

@Composable
internal fun MarketplacePluginViewFooter(viewModel: AboutPluginViewModel) {
    val i18n = localI18n.current
    val state by viewModel.state.collectAsState()
    val availablePlugin = state.availablePlugin
    // The two fades below use opposite values of this flag, so the install button and the loader
    // are never both meant to be shown.
    val shouldShowProgress = availablePlugin.actionProgress != null

    // The install button and the progress loader cross-fade while an action is running.
    Box(contentAlignment = Alignment.TopStart) {
        FastFadeInOut(
            visible = !shouldShowProgress
        ) {
            Button(
                text = i18n.tr("Install {{pluginName}}", "pluginName" to availablePlugin.name), enabled = true, onClick = { viewModel.install() })
        }

        FastFadeInOut(
            visible = shouldShowProgress
        ) {
            // actionProgress is nullable, so this is re-checked here; when it is null, nothing is
            // drawn inside this fade.
            availablePlugin.actionProgress?.let {
                val progress by it.value.collectAsState()
                // This shadows the view-model state above; it is the running action's state, whose
                // title is shown while progress is indeterminate.
                val state by it.state.collectAsState()

                Loader(
                    Modifier.heightIn(
                        min = getUnit(3),
                    ), progress, indeterminateContent = {
                        Text(
                            text = state.title.localize(i18n)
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

    // Enabling a bundled plugin goes through the same install() call as the marketplace footer.
    Button(text = i18n.tr("Enable {{pluginName}}", "pluginName" to availablePlugin.name), enabled = true, onClick = { viewModel.install() })
}
