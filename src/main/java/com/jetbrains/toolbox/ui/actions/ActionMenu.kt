/*
 * Renders a dropdown of actions. It reads the action and rhizome contexts from composition locals
 * and builds a coroutine scope that carries the rhizome context. It turns the items into menu
 * entries through actionMenuItems and passes everything to ItemMenu, while the caller owns the
 * expansion state.
 */
package com.jetbrains.toolbox.ui.actions

import androidx.compose.foundation.Indication
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.platform.actions.ActionItem
import com.jetbrains.toolbox.rhizome.ui.localRhizomeContext
import com.jetbrains.toolbox.ui.localActionContext
import com.jetbrains.toolbox.ui.components.layout.ItemMenu

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.crystal.decorations.rememberDefaultIndication

@Composable
fun ActionMenu(
    tooltip: String,
    items: List<ActionItem>,
    anchorModifier: Modifier = Modifier,
    onOpen: (() -> Unit)? = { },
    onClose: (() -> Unit)? = { },
    enabled: Boolean = true,
    contextExpandedState: MutableState<Boolean>,
    anchorIndication: Indication? = rememberDefaultIndication(),
    anchorContent: @Composable ((String) -> Unit)? = null,
) {
    // These locals are read during composition, so a change to either recomposes the menu with the
    // new contexts.
    val actionContext = localActionContext.current
    val rhizomeContext = localRhizomeContext.current
    val coroutineScope = rememberCoroutineScope()
    // Composition scope extended with the rhizome context, recreated when either changes
    val actionScope = remember(coroutineScope, rhizomeContext) {
        // Elements of rhizomeContext replace same-keyed elements of the composition context.
        // Unless rhizomeContext carries its own Job, work launched here is cancelled when
        // ActionMenu leaves composition.
        CoroutineScope(coroutineScope.coroutineContext + rhizomeContext)
    }

    ItemMenu(
        tooltip = tooltip,
        items = actionMenuItems(items, actionContext, actionScope),
        anchorModifier = anchorModifier,
        onOpen = onOpen ?: {},
        onClose = onClose ?: {},
        enabled = enabled,
        expanded = contextExpandedState,
        anchorIndication = anchorIndication,
        anchorContent = anchorContent,
    )
}
