/*
 * Collects a section header's title composable and one optional action. The owning section scope
 * sets key and onClick directly, and the internal getters pass everything on to rendering code.
 */
package com.jetbrains.toolbox.ui.widget.spec

import androidx.compose.runtime.Composable

class WidgetSectionHeaderScope {
    internal var key: Any? = null
    internal var onClick: (() -> Unit)? = null
    private var titleContent: @Composable (() -> Unit)? = null
    private var actionSpec: WidgetSectionHeaderAction? = null

    internal fun getTitleContent() = titleContent

    internal fun getActionSpec() = actionSpec

    fun title(content: @Composable () -> Unit) {
        titleContent = content
    }

    fun action(
        enabled: Boolean = true,
        onClick: () -> Unit,
        content: @Composable () -> Unit
    ) {
        // A later call replaces the earlier action, and enabled defaults to true.
        actionSpec = WidgetSectionHeaderAction(
            enabled = enabled,
            onClick = onClick,
            content = content
        )
    }
}
