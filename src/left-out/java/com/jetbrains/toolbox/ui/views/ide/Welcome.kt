/*
 * Renders the welcome screen for one installed tool inside a ViewScope. Welcome observes the
 * model's state and, while a state is present, lays out a tool card, project actions and a project
 * list. ToolCard shows the icon, name and version, an optional Update button and ToolMenu.
 * ToolMenu builds a list of entries whose click handlers call methods on the same model. When the
 * state turns null, the screen navigates back.
 */
package com.jetbrains.toolbox.ui.views.ide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.navigation.localNavigator
import com.jetbrains.toolbox.viewmodel.WelcomeScreenModel
import com.jetbrains.toolbox.viewmodel.WelcomeScreenViewState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.decorations.rememberDefaultIndication

@Composable
fun ViewScope.Welcome(model: WelcomeScreenModel) {
    val navigator = localNavigator.current

    // collectAsState recomposes this function on each new emission, and .value reads the current
    // snapshot, so both branches below follow the latest state.
    val viewState = model.state.collectAsState().value
    if (viewState == null) {
        // Nothing to show for this tool any more, leave the screen
        LaunchedEffect(Unit) {
            // Keyed on Unit, the effect starts once when this branch enters composition, so
            // further recompositions with a null state do not call back() again.
            navigator.back()
        }
    } else {
        section.basic(PaddingValues(start = 0.5.unit, end = 1.unit)) {
            ToolCard(model, viewState)
        }

        ProjectActions(model)

        ProjectsList(model, viewState)
    }
}

@Composable
private fun ToolCard(model: WelcomeScreenModel, state: WelcomeScreenViewState) {
    val i18n = localI18n.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 2.unit, top = 2.5.unit, end = 0.25.unit, bottom = 2.5.unit),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Image(state.icon?.image, modifier = Modifier.requiredSize(4.75.unit))

        Spacer(Modifier.width(1.5.unit))

        // weight(1f) gives the name and version column all leftover width, which pushes the Update
        // button and the menu to the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                state.toolName,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp
            )
            Text(
                state.toolVersion,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 16.sp
            )
        }

        Spacer(Modifier.width(1.5.unit))

        // The button appears whenever an update exists, but canBeUpdated controls it separately,
        // so a known update can be shown disabled.
        if (state.toolUpdate != null) {
            Button(i18n.tr("Update"), enabled = state.canBeUpdated, primary = true, onClick = model::update)

            Spacer(Modifier.width(0.5.unit))
        }


        ToolMenu(model, state)
    }
}

@Composable
private fun ToolMenu(model: WelcomeScreenModel, state: WelcomeScreenViewState) {
    val navigator = localNavigator.current
    val i18n = localI18n.current

    // The order of add calls is the menu's display order, and the separators split the entries
    // into groups.
    val items = buildList {
        add(MenuItem("Back", onClick = {
            navigator.back()
        }))

        add(MenuSeparator())


        add(MenuItem(i18n.tr("Customize IDE"), onClick = model::customizeIde))

        add(MenuItem(i18n.tr("Plugins"), onClick = model::plugins))

        add(MenuItem(i18n.tr("Learn"), onClick = model::learn))

        add(MenuSeparator())

        add(MenuItem(i18n.tr("Settings"), onClick = model::settings))
        add(MenuItem(i18n.tr("What's new"), onClick = model::whatsNew))
        add(
            MenuItem(
                i18n.tr("Other versions"), onClick = model::otherVersions
            )
        )

        add(MenuSeparator())

        // Both entries appear only when an update is known and show its version name; a name of
        // 2024.2 gives "Update to 2024.2" and "Skip 2024.2".
        state.toolUpdate?.let { toolUpdate ->
            add(
                MenuItem(
                    i18n.tr("Update to {{version}}", "version" to toolUpdate.build.version.name),
                    onClick = model::update
                )
            )

            add(
                MenuItem(
                    i18n.tr("Skip {{version}}", "version" to toolUpdate.build.version.name),
                    onClick = model::skipUpdate
                )
            )
        }

        // A downgrade entry is added only when the state holds a downgrade target, independent of
        // whether an update exists.
        state.toolDowngrade?.let { toolDowngrade ->
            add(
                MenuItem(
                    i18n.tr("Downgrade to {{version}}", "version" to toolDowngrade.build.version.name),
                    onClick = model::downgrade
                )
            )
        }

        // Uninstall is the last entry and carries the danger flag, so it is styled apart from the
        // others.
        add(MenuItem(i18n.tr("Uninstall…"), danger = true, onClick = model::uninstall))
    }

    // MenuIcon is the trigger that opens the menu, and rememberDefaultIndication keeps the
    // indication stable across recompositions.
    Menu(
        items = items,
        indication = rememberDefaultIndication(0.5.unit)
    ) {
        MenuIcon()
    }
}
