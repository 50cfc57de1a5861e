/*
 * Renders one license as a clickable card. The title is the display name. The icon is the entity's
 * image, or an avatar seeded by the license ID. The license ID sits at the trailing edge with a
 * copy button, and an optional "valid through" line serves as the description. The private helper
 * turns the validity instant into a localized date, returning null for open-ended licenses so the
 * description stays empty. A license with no ID produces no card at all.
 */
package com.jetbrains.toolbox.ui.views.jbaccount

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trld
import com.jetbrains.toolbox.i18n.trllc
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.image.internal.getImage
import com.jetbrains.toolbox.platform.ui.images.uiImage
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfoViewEntity
import com.jetbrains.toolbox.ui.components.COPY_BUTTON_SIZE
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.components.layout.defaultItemContentPadding
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.localNavigator
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.theme.CrystalPalette

// Dates at or beyond DISTANT_FUTURE are treated as having no end date.
private fun Instant.toLocalizableDateOrNull(): LocalizableString? {
    return if (this >= Instant.DISTANT_FUTURE) {
        null
    } else {
        // Only the calendar date is kept, taken in the system default time zone, so near midnight
        // the shown day can differ from the UTC day.
        trld(toLocalDateTime(TimeZone.currentSystemDefault()).date)
    }
}

@Composable
fun JBLicenseCard(entity: LicenseInfoViewEntity) {
    val state = entity.info.info
    val i18n = localI18n.current
    val navigator = localNavigator.current
    // Returning here emits nothing for this composable. The ID is required because it seeds the
    // avatar and is the copied text.
    val licenseId = state.licenseId ?: return
    // Stays null for open-ended licenses, and the description slot then shows nothing.
    val validUntil = state.validUntil.toLocalizableDateOrNull()?.let {
        trllc("License validity shown in description", "Valid through: {{date}}", "date" to it)
    }
    val name = state.displayName.localize(i18n)
    val subscriptionId = entity.subscriptionId
    val toolId = entity.toolId
    val image = entity.image
    LargeItem(
        title = { Text(name) },
        onClick = {
            if (subscriptionId != null) {
                // A subscription ID takes precedence over a tool ID. If both are null, the click
                // does nothing.
                navigator.navigate(Screen.Subscription(subscriptionId))
            } else if (toolId != null) {
                navigator.navigate(Screen.NewAvailableTool(null, toolId, ""))
            }
        },
        contentPadding = defaultItemContentPadding,
        icon = { leadingIconSize ->
            when (image) {
                is ImageId -> Image(image.getImage().uiImage)
                is ImageResource -> Image(image.getImage().uiImage)
                else -> Avatar(name = name, seed = licenseId, size = leadingIconSize)
            }
        },
        action = {
            Row(Modifier.heightIn(min = COPY_BUTTON_SIZE), verticalAlignment = Alignment.CenterVertically) {
                // The enclosing Row's minimum height equals the copy button size with vertical
                // centering, so the ID text lines up with the button.
                SecondaryText(licenseId)
                HSpacer(0.5.unit)
                // The tint uses the secondary-text color so the icon matches the ID text beside
                // it.
                CopyToClipboardButton(textToCopy = licenseId, contentDescription = "Copy the ID of license $name to clipboard", tint = CrystalPalette.General.secondaryText.current)
            }
        },
        description = {
            if (validUntil != null) {
                Text(validUntil.localize(i18n))
            }
        }
    )
}
