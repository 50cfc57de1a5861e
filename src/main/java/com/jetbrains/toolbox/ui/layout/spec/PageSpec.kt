/*
 * Full description of one page; PageEntity.register stores each field and skips a null sidebar.
 */
package com.jetbrains.toolbox.ui.layout.spec

import com.jetbrains.toolbox.ui.layout.models.PageId

data class PageSpec(
    val id: PageId,
    val titleBar: PageTitleBarSpec,
    val content: PageContent,
    val sidebar: SidebarItemSpec?,
)
