package com.jetbrains.toolbox.ui.actions

import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.platform.actions.context.dataKey
import com.jetbrains.toolbox.ui.widget.model.SectionId

/**
 * The dataKey strings name the keys.
 */
object UIDataKeys {
    val windowId = dataKey<WindowId>("windowId")
    val sectionId = dataKey<SectionId>("sectionId")

    /**
     * When false, navigation actions are disabled; a missing value counts as allowed.
     */
    val navigationAllowed = dataKey<Boolean>("navigationAllowed")

    /**
     * The rawId of the gateway plugin that the "Open Provider" action navigates to.
     */
    val PluginRawId = dataKey<String>("pluginRawId")
}
