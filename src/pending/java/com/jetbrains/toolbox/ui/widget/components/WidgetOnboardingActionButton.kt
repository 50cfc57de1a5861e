package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.Button

/**
 * One fixed width gives every onboarding action button the same size.
 */
private val WidgetOnboardingActionButtonWidth = 222.dp

@Composable
fun WidgetOnboardingActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    content: @Composable () -> Unit
) {
    // Body1 text is fixed (the button shows focus by its colour); callers set only click, emphasis and content.
    Button(
        onClick = onClick,
        modifier = modifier.width(WidgetOnboardingActionButtonWidth), // Apply modifier to the Button
        primary = primary,
        contentStyle = MaterialTheme.typography.body1,
        content = content
    )
}
