/*
 * Renders the welcome step of the migration as three stacked texts: a translated explanation
 * containing a link, a warning to close tools first, and a centred note that the action is
 * irreversible.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.style.TextAlign
import com.jetbrains.toolbox.i18n.gettext.I18n
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.layout.VerticalZebraScope

class WelcomeStepZebraContent(
    private val i18n: I18n,
    private val linkHandler: UriHandler
) {

    @Composable
    operator fun VerticalZebraScope.invoke() {
        // The link markup sits inside the string passed to i18n.tr, so translations must keep it
        // for the link to work. Link clicks are passed to linkHandler.openUri.
        TaggedText(
            text = i18n.tr("This version introduces [url]https://jb.gg/tbx-2-0|significant changes[/url] to how your tools are managed and stored. Because of this, your tools will now be migrated. This can take several minutes depending on how many tools you have."),
            onLinkClick = linkHandler::openUri
        )

        Text(i18n.tr("IMPORTANT: close all your tools before proceeding with the update."))

        // fillMaxWidth gives the Text extra width, without which TextAlign.Center would have
        // nothing to centre within.
        Text(
            text = i18n.tr("This action cannot be undone."),
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
