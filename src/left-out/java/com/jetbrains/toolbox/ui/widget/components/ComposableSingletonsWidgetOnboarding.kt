/*
 * Holds composable content lambdas for the widget onboarding island as object properties. Each
 * lambda is built once, when the object initializes, and is shared by every caller.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.platform.images.internal.JetBrainsImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Icon

@Suppress("ObjectPropertyName")
object ComposableSingletonsWidgetOnboarding {
    /**
     * Box content that renders the onboarding content at WidgetOnboardingContentWidth.
     */
    internal val islandContentLambda: @Composable BoxScope.() -> Unit =
        {
            WidgetOnboardingContent(Modifier.width(WidgetOnboardingContentWidth))
        }
    /**
     * Emits WelcomeHeader before WelcomeBody, so the header sits above the body in the column.
     */
    internal val welcomeColumnLambda: @Composable ColumnScope.() -> Unit =
        {
            WelcomeHeader()
            WelcomeBody()
        }
    /**
     * Shows the JetBrains icon at 8 units, then the centered title, translated through LocalI18n
     * and styled as h2.
     */
    internal val iconColumnLambda: @Composable ColumnScope.() -> Unit =
        {
            Icon(JetBrainsImageKeys.jetBrains, size = 8.unit)
            Text(
                LocalI18n.current.tr("Welcome to JetBrains Toolbox"),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.h2,
            )
        }
}
