/*
 * Builds the main menu anchor: an icon with a status badge, plus a wrapper that gives any content
 * a status tooltip. Both composables read the same MainMenuMetadata by positional destructuring,
 * so its component order must stay update state, auth-notification override, auth-in-progress,
 * checking-for-update. The tooltip and the badge are picked by separate first-match when chains
 * with different priorities, and the tooltip ignores the auth-notification override.
 */
package com.jetbrains.toolbox.ui.components.mainmenu

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.MainMenuMetadata

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.BadgeAlignment
import org.jetbrains.crystal.layout.WithBadge

val ProfileImageSize = 4.getUnit()

val DefaultBadgeSize = 0.75.getUnit()

val ProgressBadgeSize = 1.getUnit()

@Composable
fun MainMenuAnchorIcon() {
    Icon(key = GenericImageKeys.settings)
}

@Composable
fun withMainMenuAnchorTooltip(
    menuMetadata: MainMenuMetadata,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {

    val i18n = LocalI18n.current

    // The second component, the auth-notification override, is discarded here.
    val (updateState, _, isAuthInProgress, isCheckingForUpdate) = menuMetadata

    // The first matching branch wins, so a disabled anchor gets no text, waiting for login
    // outranks every update state, and a downloaded update outranks a running download.
    val tooltip = when {
        !enabled -> {
            null
        }

        isAuthInProgress -> {
            i18n.tr("Account and settings. Awaiting login in browser…")
        }

        isCheckingForUpdate -> {
            i18n.tr("Account and settings. Checking for updates…")
        }

        updateState.updateDownloaded -> {
            i18n.tr("Account and settings. Update downloaded.")
        }

        updateState.updateRunning && updateState.downloadingProgress != null -> {
            // Collecting the progress flow as Compose state makes the text recompose as the
            // download advances, and a null value falls back to 0. The value is treated as a
            // fraction: 0.427 gives 42 percent, because toInt truncates.
            val progress = updateState.downloadingProgress?.collectAsState()?.value ?: 0f
            val progressInPercents = (progress * 100).toInt()
            i18n.tr("Account and settings. Downloading update… ({{progressInPercents}}%)", "progressInPercents" to progressInPercents.toString())
        }

        updateState.updateRunning -> {
            i18n.tr("Account and settings. Downloading update…")
        }

        updateState.updateAvailable -> {
            i18n.tr("Account and settings. Update is available.")
        }

        else -> {
            i18n.tr("Account and settings")
        }
    }

    // Content is rendered whether or not a tooltip text was chosen.
    TooltipArea(
        text = tooltip,
        modifier = modifier,
    ) {
        content()
    }
}

@Composable
fun MainMenuAnchor(
    menuMetadata: MainMenuMetadata,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit = {
        Icon(key = GenericImageKeys.settings)
    }
) {
    val (updateState, isAuthNotificationOverridden, isAuthInProgress, isCheckingForUpdate) = menuMetadata

    // Override beats progress, and progress beats an available update. For example, an update that
    // is both available and running shows Progress.
    val badge = when {
        isAuthNotificationOverridden -> Badge.Warning
        updateState.updateRunning || isAuthInProgress || isCheckingForUpdate -> Badge.Progress
        updateState.updateAvailable -> Badge.Notification
        else -> Badge.None
    }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        WithBadge(
            badge = badge,
            badgeSize = when (badge) {
                Badge.Progress -> ProgressBadgeSize
                Badge.Warning, Badge.Notification -> DefaultBadgeSize
                else -> 0.getUnit()
            },
            badgeAlignment = if (badge == Badge.Progress) BadgeAlignment.BottomEnd else BadgeAlignment.TopEnd,
            modifier = Modifier.testTag(
                when (badge) {
                    Badge.Progress -> "BADGE_PROGRESS"
                    Badge.Warning -> "BADGE_WARNING"
                    Badge.Notification -> "BADGE_NOTIFICATION"
                    else -> "BADGE_NONE"
                }
            )
        ) {
            icon()
        }
    }
}
