/*
 * Draws one language row inside a Compose Row: the localized title, then a secondary "community"
 * label only when the language is flagged community.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import org.jetbrains.crystal.SecondaryText

internal class ConfigureItemsRowContent(
    private val language: UILanguage,
    private val i18n: I18n
) {

    /**
     * Declared as a RowScope extension, so it can only be invoked inside a Row, which supplies
     * alignByBaseline and weight.
     */
    @Composable
    operator fun RowScope.invoke() {
        // weight with fill = false lets a long title shrink to leave room for the label without
        // stretching a short one, and baseline alignment keeps both texts level.
        Text(
            text = language.title.localize(i18n),
            modifier = Modifier
                .alignByBaseline()
                .weight(1f, fill = false)
        )
        if (language.isCommunity) {
            SecondaryText(
                text = i18n.tr("community"),
                modifier = Modifier.alignByBaseline()
            )
        }
    }

}
