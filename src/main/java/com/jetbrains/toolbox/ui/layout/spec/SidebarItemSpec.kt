/*
 * Sidebar entry for a page; order places it within group, and pages without an entry leave
 * PageSpec.sidebar null.
 */
package com.jetbrains.toolbox.ui.layout.spec

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.ui.layout.models.SidebarGroup

data class SidebarItemSpec(
    val group: SidebarGroup,
    val title: LocalizableString,
    val icon: PageIconSpec,
    val order: SidebarItemOrder,
)
