/*
 * Renders a welcome screen for one installed tool, with all data and actions coming from a
 * WelcomeScreenModel. Welcome stacks an island holding the tool header, a divider and the project
 * list above a row of three project actions. ToolCard, ToolMenu and ProjectsList each collect
 * model.state on their own, so each recomposes independently when the model publishes a new state.
 * User actions flow back as direct calls on the model, the navigator or the OS integration, and
 * nothing here holds mutable state apart from remembered interaction and scroll state.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.components.ImageFromData
import com.jetbrains.toolbox.ui.components.ProjectIcon
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.WelcomeScreenModel

import org.jetbrains.crystal.Button
import com.jetbrains.toolbox.ui.components.gateway.Island
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuDelimiter
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.decorations.rememberItemIndication
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.islandCornerRadius
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalScrollable
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import com.jetbrains.toolbox.ui.components.layout.views.GatewayViewHeadless
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.tools.model.ProjectId

@Composable
fun Welcome(model: WelcomeScreenModel) {
    GatewayViewHeadless {
        // Spacing between the two vertical children comes from the zebra's padding, while the
        // Spacer below adds extra space on top of it.
        VerticalZebra(
            padding = 1.unit
        ) {
            Island(
                modifier = Modifier
                    .padding(top = 0.75.unit)
                    .fillMaxWidth()
                    .fillMaxHeight(1f)
            ) {
                // The header, divider and list are drawn in this order inside one island, so the
                // list fills whatever height the header leaves.
                ToolCard(model)
                Line(Modifier.padding(start = 1.5.unit, end = 1.5.unit))
                ProjectsList(model)
            }
            Spacer(Modifier.height(0.25.unit))
            ProjectActions(model, Modifier.padding(bottom = 2.5.unit))
        }
    }
}

/**
 * Lays out icon, name and version as a fixed-size icon, then a weighted text column that takes the
 * free width, pushing the update button and menu to the right edge.
 */
@Composable
private fun ToolCard(model: WelcomeScreenModel) {
    val i18n = LocalI18n.current
    val state by model.state.collectAsState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 2.unit, top = 2.5.unit, end = .25.unit, bottom = 2.5.unit),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        ImageFromData(state.icon, Modifier.requiredSize(4.75.unit))

        Spacer(Modifier.width(1.5.unit))

        Column(
            modifier = Modifier
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = state.toolName,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp,
            )
            Text(
                text = state.toolVersion,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 16.sp
            )
        }

        Spacer(Modifier.width(1.5.unit))


        // The Update button and its trailing spacer appear only when the model reports an
        // available update; canBeUpdated is passed to the button separately, so it can be shown
        // while that flag is false.
        if (state.toolUpdate != null) {
            Button(
                i18n.tr("Update"),
                Modifier,
                state.canBeUpdated,
                true,
                onClick = model::update
            )

            Spacer(Modifier.width(0.5.unit))
        }

        ToolMenu(model)
    }
}

/**
 * Builds the menu afresh on each recomposition from the current state, so the version-specific
 * entries follow whatever update or downgrade the model currently offers.
 */
@Composable
private fun ToolMenu(model: WelcomeScreenModel) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val state by model.state.collectAsState()

    val items = buildList {
        add(MenuItem("Back", onClick = navigator::back))
        add(MenuDelimiter())
        add(MenuItem(i18n.tr("Customize IDE"), onClick = model::customizeIde))
        add(MenuItem(i18n.tr("Plugins"), onClick = model::plugins))
        add(MenuItem(i18n.tr("Learn"), onClick = model::learn))
        add(MenuDelimiter())
        add(MenuItem(i18n.tr("Settings"), onClick = model::settings))
        add(MenuItem(i18n.tr("What's new"), onClick = model::whatsNew))
        add(MenuItem(i18n.tr("Other versions"), onClick = model::otherVersions))
        add(MenuDelimiter())

        // Update and skip entries appear together only when toolUpdate is non-null, both labelled
        // with the same build version name, e.g. "Update to 1.2" and "Skip 1.2".
        state.toolUpdate?.let { toolUpdate ->
            add(MenuItem(i18n.tr("Update to {{version}}", "version" to toolUpdate.build.version.name), onClick = model::update))
            add(MenuItem(i18n.tr("Skip {{version}}", "version" to toolUpdate.build.version.name), onClick = model::skipUpdate))
        }

        // The downgrade entry is independent of the update entries, so the menu can show both,
        // either or neither before the final uninstall item.
        state.toolDowngrade?.let { toolDowngrade ->
            add(MenuItem(i18n.tr("Downgrade to {{version}}", "version" to toolDowngrade.build.version.name), onClick = model::downgrade))
        }

        // Uninstall is always the last entry and is the only one flagged dangerous.
        add(MenuItem(i18n.tr("Uninstall\u2026"), dangerous = true, onClick = model::uninstall))
    }

    Menu(items) { }
}

private val ProjectActionTextStyle = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium)

@Composable
private fun ProjectActions(model: WelcomeScreenModel, modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current

    // IntrinsicSize.Max sizes the row to its tallest child, and each ProjectAction fills that
    // height, so all action islands end up equally tall even if one label wraps.
    HorizontalZebra(
        modifier = modifier.height(IntrinsicSize.Max),
        padding = 1.unit,
    ) {
        // The icon lambdas are empty, so the 4-unit icon box in each action stays blank but still
        // reserves its space.
        ProjectAction(
            icon = {
            },
            text = {
                Text(i18n.tr("New project"), style = ProjectActionTextStyle)
            },
            onClick = {
                model.createProject()
            }
        )
        ProjectAction(
            icon = {
            },
            text = {
                Text(i18n.tr("Clone repository"), style = ProjectActionTextStyle)
            },
            onClick = {
                model.cloneProject()
            }
        )
        ProjectAction(
            icon = {
            },
            text = {
                Text(i18n.tr("Open existing project"), style = ProjectActionTextStyle)
            },
            onClick = {
                model.openExistingProject()
            }
        )
    }
}

/**
 * Each action gets weight 1f inside the row, so three actions split the width equally. The whole
 * island surface is one click target with a hand cursor, and the ripple is clipped to the island
 * corner radius.
 */
@Composable
private fun RowScope.ProjectAction(
    icon: @Composable (Dp) -> Unit,
    text: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Island(
        modifier = modifier
            .weight(1f)
            .fillMaxHeight(),
        contentPadding = PaddingValues()
    ) {
        val interactionSource = remember { MutableInteractionSource() }

        VerticalZebra(
            modifier = Modifier
                .clickable(
                    interactionSource = interactionSource,
                    indication = rememberItemIndication(islandCornerRadius),
                    role = Role.Button,
                    onClick = onClick
                )
                .pointerHoverIcon(PointerIcon.Hand)
                .fillMaxSize()
                .padding(1.5.unit),
            padding = 1.5.unit
        ) {
            // The icon slot is a fixed 4-unit box and the icon lambda is given 2 units as its
            // size, so icons are centred with equal margins.
            Box(
                modifier = Modifier.size(4.unit),
                contentAlignment = Alignment.Center,
            ) {
                icon(2.unit)
            }

            text()
        }
    }
}

/**
 * Shows the model's projects in a lazy list wired to a scrollbar through the same LazyListState,
 * so the scrollbar tracks the list position.
 */
@Composable
private fun ProjectsList(
    model: WelcomeScreenModel
) {
    Island(Modifier.fillMaxSize(), contentPadding = PaddingValues()) {
        val state by model.state.collectAsState()
        val lazyListState = rememberLazyListState()

        VerticalScrollable(
            adapter = rememberScrollbarAdapter(lazyListState),
            modifier = Modifier.fillMaxSize(),
        ) {
            LazyColumn(state = lazyListState) {
                // A null projectsList renders one empty item instead of rows. The elvis below is
                // still required because state is a delegated property, which blocks smart casts
                // on its members.
                if (state.projectsList != null) {
                    items(state.projectsList?.projects ?: emptyList()) { project ->
                        ProjectItem(project, onLaunchProject = { model.openProject(it) })
                    }
                } else {
                    item {
                    }
                }
            }
        }
    }
}

private val ProjectItemNameTextStyle = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold)

private val ProjectItemPathTextStyle = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium)

/**
 * One clickable row per project: clicking anywhere except the menu passes the project's id to
 * onLaunchProject, which ProjectsList maps to model.openProject.
 */
@Composable
private fun ProjectItem(
    project: FileSystemProject,
    modifier: Modifier = Modifier,
    onLaunchProject: (ProjectId) -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }

    Row(
        modifier = modifier
            .clickable(
                interactionSource = interactionSource,
                indication = rememberItemIndication(1.unit),
                onClick = { onLaunchProject(project.id) }
            )
            .pointerHoverIcon(PointerIcon.Hand)
            .fillMaxWidth()
            .padding(start = 2.unit, top = 1.5.unit, end = 0.5.unit, bottom = 1.5.unit),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        val iconSet = project.iconSet
        // Pick the icon variant matching the current theme (dark when the palette is not light)
        val icon = iconSet.getDefault(!MaterialTheme.colors.isLight)
        // The project path string serves as the seed argument to ProjectIcon, while the name is
        // passed as the name.
        ProjectIcon(
            project.name,
            project.path.toString(),
            icon = icon
        )

        Spacer(Modifier.width(1.5.unit))

        // The name may wrap, but the path is held to one line and ellipsized, so long paths do not
        // push the menu out of the row.
        VerticalZebra(1.unit, Modifier.weight(1f)) {
            CompositionLocalProvider(LocalTextStyle provides ProjectItemNameTextStyle) {
                Text(project.name)
            }
            // The secondary text colour is read from the palette at composition time and merged
            // into the path style with copy, leaving the shared style constant unchanged.
            CompositionLocalProvider(LocalTextStyle provides ProjectItemPathTextStyle.copy(color = CrystalPalette.General.secondaryText.current)) {
                Text(project.path.toString(), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }

        Spacer(Modifier.width(0.5.unit))

        ProjectMenu(project)
    }
}

/**
 * Wraps the icon in a fixed 4-unit centred box. The call inside resolves to the ProjectIcon
 * overload that takes the image first; the caller's modifier goes to that inner call, not to the
 * box.
 */
@Composable
private fun ProjectIcon(name: String, seed: String, modifier: Modifier = Modifier, icon: ImageData? = null) {
    Box(
        modifier = Modifier.size(4.unit),
        contentAlignment = Alignment.Center,
    ) {
        ProjectIcon(icon, name, seed, modifier)
    }
}

@Composable
private fun ProjectMenu(project: FileSystemProject) {
    val i18n = LocalI18n.current
    val osIntegrationManager = LocalOsIntegration.current

    // The menu has a single entry whose label uses the platform file manager name and whose action
    // asks the OS integration to open the project path.
    val items = listOf(
        MenuItem(
            i18n.tr("Show in {{fileManager}}", "fileManager" to osIntegrationManager.fileManagerName),
            onClick = { osIntegrationManager.openPath(project.path) }
        )
    )

    Menu(items) { }
}
