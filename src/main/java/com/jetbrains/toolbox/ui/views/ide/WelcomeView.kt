/*
 * Renders the welcome screen for one channel. WelcomeView looks up that channel's model through
 * the manager and collects its state flow. When the state is null it navigates back; otherwise it
 * lays out a tool card, project actions and a projects list. ToolCard shows the icon, name,
 * version, an optional Update button and ToolMenu, whose items all call methods on the same model.
 * The update, skip and downgrade entries appear only when the state carries that data.
 */
package com.jetbrains.toolbox.ui.views.ide

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.WelcomeScreenManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.localNavigator
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.platform.image.internal.getImage
import com.jetbrains.toolbox.platform.ui.images.EmptyUiImage
import com.jetbrains.toolbox.platform.ui.images.uiImage
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.WelcomeScreenModel
import com.jetbrains.toolbox.viewmodel.WelcomeScreenViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.layout.HSpacer

class WelcomeView(
    private val welcomeScreenManager: WelcomeScreenManager,
) : UiRenderer<Screen.Welcome> {

    @Composable
    override fun render(data: Screen.Welcome) {

        View(data) {
            val navigator = localNavigator.current

            // The model is fetched on every recomposition by the channel id of the rendered
            // screen, so different channels get separate models.
            val modelState = welcomeScreenManager.getModel(data.channelId)
            // collectAsState subscribes during composition, so each new value the flow emits
            // recomposes this block with fresh state.
            val viewState = modelState.state.collectAsState().value

            // Keyed on Unit, the effect starts once while this branch stays composed, so back is
            // not called again on each recomposition.
            if (viewState == null) {
                // No state for this channel: leave the screen
                LaunchedEffect(Unit) { navigator.back() }
            } else {


                with(section) {

                    // Asymmetric padding: half a unit at the start and one unit at the end around
                    // the card.
                    basic(padding = PaddingValues(start = getUnit(0.5), end = getUnit(1))) {
                        ToolCard(modelState, viewState)
                    }
                }

                ProjectActions(modelState)

                ProjectsList(modelState, viewState)
            }
        }
    }

}

@Composable
fun ToolCard(model: WelcomeScreenModel, state: WelcomeScreenViewState) {
    val i18n = LocalI18n.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = 2.unit, end = 0.25.unit,
                top = 2.5.unit, bottom = 2.5.unit,

                ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top

    ) {

        // If the icon is null or getImage yields null, EmptyUiImage fills the fixed 4.75-unit
        // slot, so the text column keeps its position.
        Image(
            image = state.icon?.getImage()?.uiImage ?: EmptyUiImage,
            modifier = Modifier.requiredSize(4.75.unit)
        )
        HSpacer(1.5.unit)
        // weight(1f) gives the name and version all leftover width, pushing the spacer, optional
        // button and menu to the end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                state.toolName,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp,
            )
            Text(
                state.toolVersion,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 16.sp,

                )
        }
        HSpacer(1.5.unit)
        // The button is shown whenever an update exists but is enabled only when canBeUpdated is
        // true, so it can appear disabled.
        if (state.toolUpdate != null) {
            Button(
                i18n.tr("Update"),
                onClick = model::update,
                enabled = state.canBeUpdated,
                primary = true
            )
            // This gap is added only together with the button, so no extra space sits before the
            // menu when there is no update.
            HSpacer(0.5.unit)
        }

        ToolMenu(model, state)
    }
}

@Composable
private fun ToolMenu(model: WelcomeScreenModel, state: WelcomeScreenViewState) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // The list is rebuilt on each recomposition, and separators split it into navigation, IDE,
    // info and version groups.
    Menu(items = buildList {
        add(MenuItem("Back", onClick = { navigator.back() }))
        add(MenuSeparator())
        add(MenuItem(i18n.tr("Customize IDE"), onClick = model::customizeIde))
        add(MenuItem(i18n.tr("Plugins"), onClick = model::plugins))
        add(MenuItem(i18n.tr("Learn"), onClick = model::learn))
        add(MenuSeparator())
        add(MenuItem(i18n.tr("Settings"), onClick = model::settings))
        add(MenuItem(i18n.tr("What's new"), onClick = model::whatsNew))
        add(MenuItem(i18n.tr("Other versions"), onClick = model::otherVersions))
        add(MenuSeparator())
        // Update and skip are added together, both labelled with the update build's version name
        // and only when toolUpdate is non-null.
        state.toolUpdate?.let { toolUpdate ->
            add(
                MenuItem(i18n.tr("Update to {{version}}", "version" to toolUpdate.build.version.name),
                    onClick = model::update)
            )
            add(
                MenuItem(i18n.tr("Skip {{version}}", "version" to toolUpdate.build.version.name),
                    onClick = model::skipUpdate)
            )
        }
        // The downgrade entry is checked separately from the update entry, so both can be present
        // at once.
        state.toolDowngrade?.let { toolDowngrade ->
            add(
                MenuItem(i18n.tr("Downgrade to {{version}}", "version" to toolDowngrade.build.version.name),
                    onClick = model::downgrade)
            )
        }
        // Uninstall is always added as the last item and is flagged unsafe.
        add(MenuItem(i18n.tr("Uninstall…"), unsafe = true, onClick = model::uninstall))
    }, anchorIndication = rememberDefaultIndication(0.5.unit)) {
    }
}
