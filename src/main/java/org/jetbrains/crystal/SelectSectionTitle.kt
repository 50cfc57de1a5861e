/*
 * Builds a non-interactive, read-only title row for a select list; the secondary constructor wraps
 * a plain title in SecondaryText and reuses it as the accessible text.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable

/**
 * Functional group title
 */
class SelectSectionTitle(
    override val unsafe: Boolean = false,
    override val tooltip: String? = null,
    override val accessibleContent: String?,
    override val testTag: String? = null,
    override val content: @Composable (Boolean) -> Unit,
) : ISelectItem<Nothing> {
    /**
     * Nothing in this class assigns it, so it stays false.
     */
    override var enabled: Boolean = false
        private set
    override val readOnly: Boolean = true

    constructor(title: String, unsafe: Boolean = false, tooltip: String? = null,
        accessibleContent: String? = title,
        testTag: String? = null
    ) : this(
        unsafe = unsafe,
        tooltip = tooltip,
        accessibleContent = accessibleContent,
        testTag = testTag,
        {
            // The Boolean passed to content is ignored here.
            SecondaryText(title)
        }
    )

    /**
     * Uses the interface's default implementation.
     */
    override val clickable: Boolean
        get() = super<ISelectItem>.clickable
}
