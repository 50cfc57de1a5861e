/*
 * Turns tool model data into view state with localized text. One helper maps an additional product
 * link to a link view state, translating both its name and its link. The other exposes a tool
 * state's display name as a state flow.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.tools.ToolLinkViewState

import kotlinx.coroutines.flow.StateFlow

/**
 * Convert a [ProductOverviewAdditionalLink] to a [ToolLinkViewState].
 */
internal fun ProductOverviewAdditionalLink.toToolLink(toolId: ToolId, i18n: I18n) = ToolLinkViewState(
    toolId = toolId,
    type = type,
    text = i18n.tr(name),
    url = i18n.tr(link)
)

/**
 * Get the localized display name as a state flow, following the configurator while updating.
 */
internal fun ToolDescription.State.displayNameStateFlow(i18n: I18n): StateFlow<String> {
    // While updating with a configurator, the name follows the configurator flow and is localized
    // again on each value; otherwise it is a fixed flow holding the localized title.
    return if (this is ToolDescription.State.Updating && configurator != null) {
        configurator!!.mapState { localize(it, i18n) }
    } else {
        SingleStateFlow(localize(title, i18n))
    }
}
