/*
 * Title-bar contents for one page: only the title is required, and every other part defaults to
 * null when left out.
 */
package com.jetbrains.toolbox.ui.layout.spec

import com.jetbrains.toolbox.api.localization.LocalizableString

data class PageTitleBarSpec(
    val title: LocalizableString,
    val description: LocalizableString? = null,
    val icon: PageIconSpec? = null,
    val status: PageStatus? = null,
    val actions: PageActionsSlot? = null,
    val filters: PageFiltersSlot? = null,
)
