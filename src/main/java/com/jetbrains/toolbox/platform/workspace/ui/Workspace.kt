/*
 * Renders one workspace as a clickable list row with a title, a status line, an action menu and an
 * icon. The row's actions come from the workspace's open methods, and the first of them is the
 * default action. That default action is run on click and also supplies the tooltip and small icon
 * in the description row. A right-click and the menu button share one expanded state, so both open
 * the same menu. Context lays the small icon and the status text out on a common baseline.
 */
package com.jetbrains.toolbox.platform.workspace.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.app.workspaces.WorkspaceEntity
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.actions.ActionItem
import com.jetbrains.toolbox.platform.actions.ActionPerformer
import com.jetbrains.toolbox.platform.actions.rhizome.ActionEntity
import com.jetbrains.toolbox.platform.image.internal.getImage
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.ui.images.uiImage
import com.jetbrains.toolbox.platform.workspace.WorkspaceOpenMethodEntity
import com.jetbrains.toolbox.platform.workspace.requests.WorkspaceStatusEntity
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceDataKeys
import com.jetbrains.toolbox.platform.workspace.ui.actions.WorkspaceMenu
import com.jetbrains.toolbox.platform.workspace.ui.actions.impl.toActionId
import com.jetbrains.toolbox.ui.actions.ActionMenu
import com.jetbrains.toolbox.ui.actions.WithActionContext
import com.jetbrains.toolbox.ui.LocalActionContext
import com.jetbrains.toolbox.ui.LocalActionScope
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.ItemSize
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.MiddleItem
import com.jetbrains.toolbox.ui.components.layout.defaultGatewayMiddleItemContentPadding
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.onSecondaryClick
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline

/**
 * Content runs inside an action context that carries this workspace, so actions presented or
 * performed here can read it through WorkspaceDataKeys.Workspace.
 */
@Composable
fun Workspace(
    workspace: WorkspaceEntity,
    itemContentPaddings: PaddingValues = defaultGatewayMiddleItemContentPadding,
    modifier: Modifier = Modifier
) = WithActionContext(immutableContext = { // expose the workspace to actions run from this item
    it.with(WorkspaceDataKeys.Workspace, workspace)
}) {
    val context = LocalActionContext.current
    val actionScope = LocalActionScope.current
    // Each open method id for this workspace becomes an action item, in the order
    // findByWorkspaceId returns them; that order decides which one becomes the default action.
    val allActions = WorkspaceOpenMethodEntity.findByWorkspaceId(workspace.id).map { ActionItem.Item(actionId = it.openMethodId.toActionId()) }
    // Kept across recompositions by remember; only used to add the "Selected" test tag while the
    // row or something inside it is focused.
    var hasFocus by remember { mutableStateOf(false) }
    // Held as a MutableState object rather than a delegated var so the same instance can be passed
    // to ActionMenu, letting the right-click handler below open that menu.
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    val i18n = LocalI18n.current
    // the first open method is used as the default click action
    val defaultAction =
        allActions.firstOrNull()?.let { ActionEntity.byId(it.actionId)?.action?.present(context) }
    // If the workspace has no open methods, or the first action id has no ActionEntity,
    // defaultAction is null and clicking the row does nothing.
    MiddleItem(
        title = {
            ItemTitle(workspace.title)
        },
        size = ItemSize.M,
        modifier = modifier
            .onSecondaryClick {
                // Only flips the shared state; ActionMenu, which reads the same state, is what
                // actually shows the menu.
                contextMenuExpandedState.value = true
            }
            .onFocusChanged {
                // Focus on any child also counts, so moving focus into a nested control keeps the
                // row marked as selected.
                hasFocus = it.isFocused || it.hasFocus
            }
            .let { if (hasFocus) it.testTag("Selected") else it },
        onClick = { defaultAction?.let { ActionPerformer.Default.perform(it, actionScope, context) } },
        contentPadding = itemContentPaddings,
        description = {
            val location = workspace.location
            val status = WorkspaceStatusEntity.lastOrNull(workspace.id)
            val statusText = status?.text?.localize(i18n) ?: location
            Context(
                location = statusText,
                icon = {
                    val tooltip = defaultAction?.presentation?.name?.localize(i18n)
                    TooltipArea(
                        tooltip = tooltip?.let { { Text(tooltip) } },
                        anchor = {
                            val icon = defaultAction?.presentation?.icon
                            if (icon != null) {
                                // Shown only when the default action's presentation has an icon;
                                // its content description is the tooltip text, which is null when
                                // the action has no name.
                                Image(
                                    image = icon.getImage().uiImage,
                                    contentDescription = tooltip,
                                    modifier = Modifier.size(2.unit)
                                )
                            } else {
                                // Fallback for no default action or an action without an icon: a
                                // generic local icon described by the workspace title, at the same
                                // two-unit size.
                                Icon(
                                    key = GenericImageKeys.local,
                                    contentDescription = workspace.title,
                                    modifier = Modifier.size(2.unit)
                                )
                            }
                        }
                    )
                }
            )
        },
        action = {
            ActionMenu(
                contextExpandedState = contextMenuExpandedState,
                items = WorkspaceMenu.items(allActions),
                tooltip = i18n.tr("Workspace actions")
            )
        },
        icon = {
            WorkspaceIcon(
                workspace = workspace,
                size = it
            )
        }
    )
}

/**
 * Lays out the icon slot and an optional text line side by side, with one unit of spacing between
 * them.
 */
@Composable
private fun Context(
    location: String?,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit
) {
    HorizontalZebra(spacing = 1.unit, modifier = modifier) {
        alignedByBaseline { icon() }
        // The text is the latest status text if one exists, otherwise the workspace location; when
        // that is null, only the icon is drawn.
        if (location != null) Text(text = location, modifier = Modifier.alignByBaseline())
    }
}
