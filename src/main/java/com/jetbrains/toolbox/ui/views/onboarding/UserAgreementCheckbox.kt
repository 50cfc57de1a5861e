/*
 * Renders the user agreement consent row: a checkbox bound to the view model's accepted flag
 * beside a translated label whose tagged link calls onViewUserAgreement. The view model's state
 * drives both acceptance and validity, and checkbox toggles go straight back to it through
 * setAccepted.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.EndUserAgreementViewModel
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.decorations.outline
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalLinkStyle
import org.jetbrains.crystal.theme.ThemeColor

@Composable
internal fun UserAgreementCheckbox(
    viewModel: EndUserAgreementViewModel,
    onViewUserAgreement: () -> Unit
) {
    val i18n = LocalI18n.current
    // Collecting the state flow makes the row recompose on each new state.
    val state by viewModel.state.collectAsState()

    val errorColor = CrystalPalette.Statuses.redText.current
    // When state is not valid, the label uses the red status color instead of the inherited
    // content color.
    val textColor = if (state.valid) LocalContentColor.current else errorColor
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked = state.accepted,
            modifier = if (state.valid) Modifier else Modifier.outline(errorColor),
            onCheckedChange = viewModel::setAccepted
        )
            // Both link colors are set to the label color, so the link stays in step with the
            // text, turning red when invalid, and is told apart only by its underline.
            CompositionLocalProvider(
                LocalTextStyle provides LocalTextStyle.current.copy(color = textColor),
                LocalLinkStyle provides LocalLinkStyle.current.copy(
                    ThemeColor(textColor),
                    ThemeColor(textColor),
                    TextDecoration.Underline
                )
            ) {
                // The bracket tags mark the clickable span inside the translated string.
                TaggedText(
                    i18n.tr("Agree to the [link]JetBrains User Agreement[/link]"),
                    onLinkClick = { onViewUserAgreement() }
                )
            }
    }
}
