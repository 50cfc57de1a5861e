/*
 * Wraps screen content in a layout chosen by window mode. Wide mode renders the content directly,
 * while the narrow widget mode pads it and adds a header. Top-level screens get a top-level
 * header. Other screens get a detail header with a back link, titled by the screen's own title or,
 * failing that, the navigator's current title.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.ui.LocalWideMode
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen

@Composable
internal fun View(
    screen: Screen,
    modifier: Modifier = Modifier,
    content: @Composable ViewScope.() -> Unit
) {
    // Wide mode adds no padding; only the two widget branches apply ViewPadding.
    if (LocalWideMode.current) {
        WideWindowView(modifier, content)
    } else {
        if (isTopLevel(screen)) {
            WidgetTopLevelView(modifier.padding(ViewPadding), content)
        } else {
            WidgetDetailView(screen, modifier.padding(ViewPadding), content)
        }
    }

}

@Composable
private fun WideWindowView(
    modifier: Modifier,
    content: @Composable ViewScope.() -> Unit
) {
    ViewLayout(modifier) {
        content()
    }
}

@Composable
private fun WidgetTopLevelView(
    modifier: Modifier = Modifier,
    content: @Composable ViewScope.() -> Unit
) {
    ViewLayout(modifier) {
        ViewTopLevelHeader(padding = PaddingValues())
        content()
    }
}

@Composable
private fun WidgetDetailView(
    screen: Screen,
    modifier: Modifier = Modifier,
    content: @Composable ViewScope.() -> Unit
) {
    ViewLayout(modifier) {
        // Screens that disallow navigation get no header at all, so no back link is shown.
        if (screen.allowNavigation) {
            val navigator = LocalNavigator.current
            // Collecting the flow as state recomposes the header whenever the navigator's current
            // title changes.
            val title by navigator.currentScreenTitle.collectAsState()
            // Fall back to the navigator's current title when the screen has none
            val actualTitle = screen.title ?: ViewTitle(title)
            ViewDetailHeader(viewTitle = actualTitle, padding = PaddingValues()) { NavigateBackLink() }
        }
        content()
    }
}

private fun isTopLevel(screen: Screen) = screen is Screen.TopLevelScreen

private val ViewPadding = PaddingValues(getUnit(1))
