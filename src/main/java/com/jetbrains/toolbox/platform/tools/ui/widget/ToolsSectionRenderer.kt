/*
 * Renders the tools section of a widget. It reads every tool order entry, sorts by order and shows
 * either an empty state or a header plus one row per tool. When some tool has an update, the
 * header gets an update-all icon whose click files update requests inside a database change. The
 * header click and the empty-state button both run the navigate-to-tools action, resolved against
 * the current action context.
 */
package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.actions.ActionPerform
import com.jetbrains.toolbox.platform.actions.ActionPerformer
import com.jetbrains.toolbox.platform.actions.rhizome.ActionEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolOrderEntity
import com.jetbrains.toolbox.platform.tools.entities.installedTool
import com.jetbrains.toolbox.platform.tools.entities.mutating.toolUpdate
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolUpdateRequestEntity
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalActionContext
import com.jetbrains.toolbox.ui.LocalActionScope
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.toolbox.ui.widget.components.WidgetEmptySection
import com.jetbrains.toolbox.ui.widget.components.WidgetSectionItem
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionHeaderScope
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRenderer
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRendererScope
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.crystal.HoverableIcon

class ToolsSectionRenderer : WidgetSectionRenderer {
    @Composable
    override fun render(scope: WidgetSectionRendererScope) {
        // Delegates to the scoped composable so it can use the scope's sectionId and builders.
        scope.ToolsSection()
    }
}

@Composable
private fun WidgetSectionRendererScope.ToolsSection(modifier: Modifier = Modifier) {
    val openToolsCallback = rememberOpenToolsCallback()
    // Rebuilt on each recomposition; sortedBy is stable, so entries with equal order keep the
    // order all() returned them in.
    val orderedToolInfos = ToolOrderEntity.all().sortedBy { it.order }.map { it.toolInfo }

    // An empty list returns early, so the update check and the item list never run with no tools.
    if (orderedToolInfos.isEmpty()) {
        ToolsEmptySection(openToolsCallback, modifier)
        return
    }

    // A tool counts only if its entity still exists and toolUpdate() returns non-null, the same
    // first test that requestUpdateAll applies.
    val hasUpdates = orderedToolInfos.any { it.exists() && it.toolUpdate() != null }
    // The lambda runs with the change scope as receiver, which is passed on as the ChangeScope; it
    // uses the list captured in this composition.
    val updateAllCallback = changeDatabase {
        requestUpdateAll(this, orderedToolInfos)
    }

    WidgetSectionItem(sectionId = sectionId, modifier = modifier) {
        header(key = sectionId, onClick = openToolsCallback) {
            toolsTitle()
            if (hasUpdates) {
                action(onClick = updateAllCallback) {
                    HoverableIcon(
                        key = GenericImageKeys.update,
                        modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                        contentDescription = LocalI18n.current.tr("Update all tools")
                    )
                }
            }
        }
        items(
            items = orderedToolInfos,
            key = { toolInfo -> "tool-${toolInfo.eid}" }
        ) { toolInfo, itemModifier ->
            ToolRow(
                toolInfo = toolInfo,
                modifier = itemModifier.fillMaxWidth()
            )
        }
    }
}

// Requests an update for every existing tool that has a pending update and can be updated.
private fun requestUpdateAll(scope: ChangeScope, orderedToolInfos: List<ToolInfoEntity>) {
    for (toolInfo in orderedToolInfos) {
        if (toolInfo.exists() && toolInfo.toolUpdate() != null) {
            // A tool with an update but no installed record is skipped, so no request is filed for
            // it.
            val installed = toolInfo.installedTool() ?: continue
            // Of the tools that pass the first test, only those whose installed record reports
            // canBeUpdated get a request.
            if (installed.canBeUpdated) {
                ToolUpdateRequestEntity.requestUpdate(scope, toolInfo)
            }
        }
    }
}

@Composable
private fun WidgetSectionRendererScope.ToolsEmptySection(
    openToolsCallback: () -> Unit,
    modifier: Modifier = Modifier
) {
    WidgetEmptySection(sectionId = sectionId, modifier = modifier) {
        header(key = sectionId, onClick = openToolsCallback) {
            toolsTitle()
        }
        description(text = LocalI18n.current.tr("No tools installed yet. Install a tool to start working."))
        // The button shares the header's callback, so both lead to the same tools view.
        cta(text = trl("View available tools")) {
            openToolsCallback()
        }
    }
}

private fun WidgetSectionHeaderScope.toolsTitle() {
    title {
        Text(
            text = LocalI18n.current.tr("Tools"),
            fontSize = 22.sp,
            lineHeight = 28.sp,
            color = JewelTheme.globalColors.text.normal,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun rememberOpenToolsCallback(): () -> Unit {
    val context = LocalActionContext.current
    val actionScope = LocalActionScope.current
    // Resolved during composition: a missing action id yields null, and any presentation other
    // than Enabled makes the returned callback do nothing.
    val action = ActionEntity.byId(UIActions.navigateToTools)?.action?.present(context)
    return {
        when (action) {
            is ActionPerform.Enabled -> ActionPerformer.Default.perform(action, actionScope, context)
            else -> Unit
        }
    }
}
