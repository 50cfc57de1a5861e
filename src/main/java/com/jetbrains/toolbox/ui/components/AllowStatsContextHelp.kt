/*
 * Shows a short statistics label followed by a help icon whose popup holds the full consent text
 * with a privacy-policy link. Callers may replace the label and add more icons, but the statistics
 * icon is always listed first. Link clicks go to the platform URI handler.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.ContextHelpIcon
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TextWithContextHelp

@Composable
fun AllowStatsContextHelp(modifier: Modifier = Modifier, text: String = LocalI18n.current.tr("Send anonymous usage statistics to JetBrains"), additionalIcons: List<ContextHelpIcon> = emptyList()) {
    val i18n = LocalI18n.current
    // Read here so the link callback below can open URLs through the platform URI handler.
    val uriHandler = LocalUriHandler.current
    // trc pairs a note for translators with the message. TaggedText turns the [url] tag into a
    // clickable link. The click lambda is remembered per uriHandler, so it is not rebuilt on every
    // recomposition.
    val contextHelpIcon = ContextHelpIcon(image = GenericImageKeys.contextHelp, text = i18n.tr("More on sending the anonymous usage statistics to JetBrains"), onContextHelp = {
        TaggedText(i18n.trc("The period at the end has been intentionally omitted because, in English, the sentence ends with an external link marked with an arrow (opens in a browser), and in this case, using a period would create visual noise. If, in other languages, the sentence ends with something other than a link, a period is required.", "We would like to request your permission to send anonymous feature usage statistics. This data does not contain any personal information and is collected by JetBrains solely for internal use. This also includes usage of remote IDEs and the Toolbox App initiated from this device. For more information, please see our [url]https://www.jetbrains.com/company/privacy.html|privacy policy[/url]"), onLinkClick = remember(uriHandler) { { url: String -> uriHandler.openUri(url) } })
    })
    TextWithContextHelp(text = text, contextHelpIcons = listOf(contextHelpIcon) + additionalIcons, modifier = modifier)
}
