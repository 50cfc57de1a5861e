package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class ViewSections : BaseSections() {

    /**
     * Composable function for creating a View with content and an optional footer section.
     *
     * @param onFooterToggle Callback, used to notify if the view footer is present.
     */
    @Composable
    fun fill(
        modifier: Modifier = Modifier,
        footer: (@Composable () -> Unit)? = null,
        onFooterToggle: ((Boolean) -> Unit)? = null,
        content: @Composable ViewSectionScrollableAreaScope.() -> Unit,
    ) {
        // The footer may be null here. onFooterToggle is handed on so the caller can learn whether
        // a footer is present.
        ViewFillSection(modifier, footer = footer, onFooterToggle = onFooterToggle, content = content)
    }

    /**
     * Composable function for building a wizard style UI with a footer and content.
     *
     * @param footer The footer content of the wizard. It cannot be null, to provide an empty footer, use [fill] instead.
     * @param content The content for the wizard.
     */
    @Composable
    fun wizard(
        modifier: Modifier = Modifier,
        footer: @Composable () -> Unit,
        content: @Composable ViewSectionScrollableAreaScope.() -> Unit,
    ) {
        // Unlike fill, a footer is always required, and no footer toggle callback is passed.
        ViewWizardSection(modifier, footer, content)
    }
}
