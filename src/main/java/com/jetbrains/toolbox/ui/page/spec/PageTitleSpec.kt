/*
 * A page title is either localized text with optional PageStatus and row-scoped actions, both
 * defaulting to null, or entirely custom composable content.
 */
package com.jetbrains.toolbox.ui.page.spec

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.api.localization.LocalizableString

public sealed interface PageTitleSpec {
    public data class Text(
        val text: LocalizableString,
        val status: PageStatus? = null,
        val actions: (@Composable RowScope.() -> Unit)? = null,
    ) : PageTitleSpec

    public data class Custom(val content: @Composable () -> Unit) : PageTitleSpec
}
