package com.jetbrains.toolbox.ui.actions

import com.jetbrains.toolbox.platform.ui.images.uiImage
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.actions.ActionItem
import com.jetbrains.toolbox.platform.actions.ActionPerformer
import com.jetbrains.toolbox.platform.actions.context.ActionContext
import com.jetbrains.toolbox.platform.actions.rhizome.ActionEntity
import com.jetbrains.toolbox.platform.image.internal.getImage
import com.jetbrains.toolbox.ui.components.MenuItemWithHotkey
import com.jetbrains.toolbox.ui.localI18n
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.SubMenuItem
import org.jetbrains.crystal.layout.SpacedRow
import org.tinylog.kotlin.Logger

@Composable
fun actionMenuItems(items: List<ActionItem>, context: ActionContext, actionScope: CoroutineScope): List<MenuItem> {
    // Composition locals are read here; the click lambda runs outside composition and cannot read
    // them.
    val i18n = localI18n.current
    val resolver = LocalDirectShortcutResolver.current

    // Entries that resolve to null are dropped, and a submenu whose children all drop out is
    // removed too. Separators left adjacent by this are cleaned afterwards.
    return items.mapNotNull { item ->
        when (item) {
            is ActionItem.Sub -> actionMenuItems(item.items, context, actionScope)
                .takeIf { it.isNotEmpty() }
                ?.let { SubMenuItem(label = item.name.localize(i18n), children = it) }

            is ActionItem.Item -> {
                val actionEntity = ActionEntity.byId(item.actionId)
                // An unknown action id is only logged at debug level and the entry is omitted.
                if (actionEntity == null) {
                    Logger.debug { "Action entity not found for id: ${item.actionId}" }
                    null
                } else {
                    val action = actionEntity.action
                    // Presented once per composition; the click runs this same result, so enabled
                    // state and label come from when the menu was composed.
                    val perform = action.present(context)
                    // An action with no presentation is left out of the menu entirely, not shown
                    // disabled.
                    val presentation = perform.presentation ?: return@mapNotNull null
                    val label = presentation.name.localize(i18n)
                    MenuItem(
                        text = label,
                        enabled = presentation.enabled,
                        onClick = {
                            ActionPerformer.Default.perform(perform, actionScope, context)
                        },
                        content = {
                            MenuItemWithHotkey(
                                hotkey = resolver.allDirectHotkeys(action.id, action.shortcuts).firstOrNull(),
                                content = {
                                    SpacedRow(spacing = 1.unit, verticalAlignment = Alignment.CenterVertically) {
                                        presentation.icon?.let { Image(it.getImage().uiImage, modifier = Modifier.size(3.unit)) }
                                        Text(label)
                                    }
                                }
                            )
                        }
                    )
                }
            }

            is ActionItem.Separator -> MenuSeparator()

            // A header is a disabled item that does nothing when clicked.
            is ActionItem.Header -> MenuItem(
                text = item.name.localize(i18n),
                enabled = false,
                onClick = null,
            )
        }
    }.cleanSeparators()
}

/*
 Removes:
 - any separators at the top or the bottom
 - duplicate separators
*/
private fun List<MenuItem>.cleanSeparators(): List<MenuItem> = buildList {
    this@cleanSeparators.forEach {
        // A separator is skipped when nothing has been added yet (leading) or the previous kept
        // item is already a separator (repeat). Trailing ones are dropped after the loop, so [Sep,
        // A, Sep, Sep, B, Sep] becomes [A, Sep, B].
        if (it is org.jetbrains.crystal.Separator && (isEmpty() || last() is org.jetbrains.crystal.Separator)) return@forEach // Skip any redundant separators
        add(it)
    }
}.dropLastWhile { it is org.jetbrains.crystal.Separator }
