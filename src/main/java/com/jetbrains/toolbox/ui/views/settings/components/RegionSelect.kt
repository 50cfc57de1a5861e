/*
 * Renders a dropdown for choosing a UIRegion, built as three sections: every region except
 * NOT_SPECIFIED under a localized "Region" title, then NOT_SPECIFIED on its own, then a help text
 * with a documentation link. Each region becomes a SelectItem whose content depends on where it is
 * drawn: in the closed field it uses the caller's renderSelectedValue, and in the open list it
 * shows a checkmark row. The component holds no state. Changes go straight to onRegionChange, so
 * the caller must pass the new value back as selectedRegion for the field and the checkmarks to
 * update.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.localI18n
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.SelectSectionTitle
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.selectItems
import org.jetbrains.crystal.theme.CrystalPalette
import views.onboarding.ListItemWithCheckmark

/**
 * selectedRegion sets both the Select's current value and which list row is checked. By default
 * the closed field shows the region's localized title as plain text.
 */
@Composable
fun RegionSelect(
    selectedRegion: UIRegion,
    onRegionChange: (UIRegion) -> Unit,
    renderSelectedValue: @Composable (UIRegion) -> Unit = { DefaultRegionSelected(region = it) },
) {
    val i18n = localI18n.current
    // Read here in composable scope so the link click handler below can open the documentation
    // URI.
    val uriHandler = LocalUriHandler.current
    Select(
        items = selectItems {
            section(i18n.tr("Region")) {
                // NOT_SPECIFIED is filtered out here so it appears only once, in the separate
                // section that follows.
                items(
                    UIRegion.entries
                        .filter { it != UIRegion.NOT_SPECIFIED }
                        .map { it.asSelectItem(i18n, it == selectedRegion, renderSelectedValue) }
                )
            }
            section {
                // The selected flag uses the same equality test as the regions above, so at most
                // one row in the whole list is checked.
                item(UIRegion.NOT_SPECIFIED.asSelectItem(i18n, UIRegion.NOT_SPECIFIED == selectedRegion, renderSelectedValue))
            }
            section {
                item(
                    SelectSectionTitle(
                        accessibleContent = i18n.tr("Select a region to ensure that licensing, JetBrains Marketplace, and other region-specific features and links work correctly. See the documentation for details."),
                        content = { _ ->
                            val docLink: String = "https://docs.example/toolbox-app-region"
                            CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.copy(color = CrystalPalette.General.secondaryText.current)) {
                                // Any [url] span opens docLink, because onLinkClick ignores the
                                // tag it is given. This text must keep the same wording as the
                                // untagged title above.
                                TaggedText(
                                    text = i18n.tr("Select a region to ensure that licensing, JetBrains Marketplace, and other region-specific features and links work correctly. See the [url]documentation[/url] for details."),
                                    onLinkClick = {
                                        uriHandler.openUri(docLink)
                                    }
                                )
                            }

                        }
                    )
                )
            }
        },
        selected = selectedRegion,
        modifier = Modifier.width(getUnit(52)),
        onChange = onRegionChange
    )
}


/**
 * The selected flag is fixed when the item is built, so a row's checkmark changes only when
 * RegionSelect recomposes with a new selectedRegion.
 */
private fun UIRegion.asSelectItem(
    i18n: I18n,
    selected: Boolean,
    renderSelectedValue: @Composable (UIRegion) -> Unit,
) = SelectItem(
    value = this,
    accessibleContent = this.title.localize(i18n),
    content = { inSelect ->
        if (inSelect) {
            // inSelect is true when the item is drawn as the current value in the closed field.
            renderSelectedValue(this)
        } else {
            RegionListItem(this, selected)
        }
    },
)

/**
 * Draws a list row with the localized region title, checked when selected is true.
 */
@Composable
private fun RegionListItem(region: UIRegion, selected: Boolean) {
    val i18n = localI18n.current
    ListItemWithCheckmark(
        text = region.title.localize(i18n),
        isChecked = selected
    )
}


/**
 * Used as the default renderSelectedValue.
 */
@Composable
private fun DefaultRegionSelected(region: UIRegion) {
    val i18n = localI18n.current
    Text(text = region.title.localize(i18n))
}
