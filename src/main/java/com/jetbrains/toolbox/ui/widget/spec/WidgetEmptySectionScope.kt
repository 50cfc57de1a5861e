/*
 * Builder that records an optional header, description text and cta for a section with no items.
 * Internal getters read back whatever was set, and any part never set stays null. Calling a
 * builder again replaces the earlier value.
 */
package com.jetbrains.toolbox.ui.widget.spec

import com.jetbrains.toolbox.api.localization.LocalizableString

class WidgetEmptySectionScope {
    private var headerScope: WidgetSectionHeaderScope? = null
    private var descriptionText: String? = null
    private var ctaText: LocalizableString? = null
    private var ctaOnClick: (() -> Unit)? = null

    internal fun getHeaderScope(): WidgetSectionHeaderScope? = headerScope

    internal fun getDescriptionText(): String? = descriptionText

    internal fun getCtaText(): LocalizableString? = ctaText

    internal fun getCtaOnClick(): (() -> Unit)? = ctaOnClick

    fun header(
        key: Any,
        onClick: () -> Unit,
        content: WidgetSectionHeaderScope.() -> Unit
    ) {
        // Each call builds a new header scope and sets key and onClick before content runs, so
        // content sees them already set.
        headerScope = WidgetSectionHeaderScope().apply {
            this.key = key
            this.onClick = onClick
            content()
        }
    }

    fun description(text: String) {
        descriptionText = text
    }

    fun cta(
        text: LocalizableString,
        onClick: () -> Unit
    ) {
        ctaText = text
        ctaOnClick = onClick
    }
}
