/*
 * Renders a tool's overview as a padded scrolling column holding the HTML description, a separator
 * and the tool's links, with a footer slot whose visibility the caller decides.
 */
package com.jetbrains.toolbox.ui.views.tools.available.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.ToolLinks
import com.jetbrains.toolbox.ui.components.layout.views.IslandViewBodyLayout
import com.jetbrains.toolbox.ui.components.layout.views.IslandViewFooter
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import com.jetbrains.toolbox.ui.nonBreakable
import com.jetbrains.toolbox.viewmodel.tools.ToolOverviewViewState
import org.jetbrains.crystal.SimpleHtmlView
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.layout.ScrollableColumn

@Composable
fun ToolOverview(toolOverview: ToolOverviewViewState, footerVisible: Boolean, footer: (@Composable() () -> Unit)?) {
    // The first lambda supplies the scrolling body and the second the footer, and
    // IslandViewBodyLayout places both.
    IslandViewBodyLayout({

        ScrollableColumn(
            padding = PaddingValues(2.5.unit)
        ) {
            // The description is passed through nonBreakable with "C++" before SimpleHtmlView
            // renders it.
            SimpleHtmlView(toolOverview.htmlDescription.nonBreakable("C++"))

            ViewSeparator()

            ToolLinks(toolOverview.links)
        }
    }, {
        // The caller's footer, which may be null, is passed on unchanged along with footerVisible.
        IslandViewFooter(
            visible = footerVisible,
            content = footer
        )
    })
}
