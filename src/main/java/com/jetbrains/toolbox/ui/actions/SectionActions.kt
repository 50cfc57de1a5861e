/*
 * Defines the Hide action for widget sections, bound to the SectionHide trigger with direct
 * shortcuts disabled; it hides the section named by the required sectionId.
 */
package com.jetbrains.toolbox.ui.actions

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.CommonTrigger
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.ui.widget.state.WidgetStateEntity
import fleet.kernel.change
import kotlinx.coroutines.launch

fun hideSectionAction(): Action = buildAction(UIActions.sectionHide, trl("Hide")) {
    shortcutBuilder {
        bind(CommonTrigger.SectionHide)
        disableDirectShortcuts()
    }
    val sectionId = required(UIDataKeys.sectionId)
    callback {
        coroutineScope.launch {
            change {
                // When find() returns null, the safe call skips hiding, so the action does
                // nothing.
                WidgetStateEntity.find()?.hideSection(this, getValue(sectionId))
            }
        }
    }
}
