package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.largeIconContainerSize
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.BadgeAlignment
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.layout.WithBadge

private val DefaultBadgeSize = 0.75.unit
private val ProgressBadgeSize = 1.unit

@Composable
internal fun withMainMenuAnchorTooltip(
    menuMetadata: MainMenuMetadata,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val i18n = LocalI18n.current

    // Destructuring is by position, so these names must match MainMenuMetadata's component order.
    val (appUpdates, _, browserLogin) = menuMetadata
    // No tooltip at all while the anchor is disabled
    val tooltip = when {
        !enabled -> null
        browserLogin -> i18n.tr("Account and settings. Awaiting login in browser…")
        appUpdates.updateDownloaded -> i18n.tr("Account and settings. Update downloaded.")
        // The null check picks this branch; the percentage is truncated, so a progress of 0.374
        // shows 37%, and a null value shows 0%.
        appUpdates.updateRunning && appUpdates.downloadingProgress != null -> {
            val progress = appUpdates.downloadingProgress?.collectAsState()?.value ?: 0f
            val progressInPercents = (progress * 100).toInt()
            i18n.tr(
                "Account and settings. Downloading update… ({{progressInPercents}}%)",
                "progressInPercents" to progressInPercents.toString()
            )
        }
        appUpdates.updateRunning -> i18n.tr("Account and settings. Downloading update…")
        appUpdates.updateAvailable -> i18n.tr("Account and settings. Update is available.")
        else -> i18n.tr("Account and settings")
    }

    TooltipArea(
        tooltip = tooltip,
        modifier = modifier,
        content = { content() }
    )
}

@Composable
internal fun MainMenuAnchor(
    menuMetadata: MainMenuMetadata,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit = { MenuFill() }
) {
    val (appUpdates, overriddenAuthNotification, browserLogin) = menuMetadata

    // Warning outranks progress and notification, so an overridden auth notification hides update
    // and login state.
    val badge = when {
        overriddenAuthNotification -> Badge.Warning
        appUpdates.updateRunning || browserLogin -> Badge.Progress
        appUpdates.updateAvailable -> Badge.Notification
        else -> Badge.None
    }
    // The progress badge is larger (1 unit) and sits bottom-end; warning and notification share
    // 0.75 units at the top end.
    val badgeSize = when (badge) {
        Badge.Warning -> DefaultBadgeSize
        Badge.Notification -> DefaultBadgeSize
        Badge.Progress -> ProgressBadgeSize
        else -> 0.unit
    }
    val position = when (badge) {
        Badge.Progress -> BadgeAlignment.BottomEnd
        else -> BadgeAlignment.TopEnd
    }
    // Tags let UI tests tell which badge is shown, so keep them in step with the badge choice.
    val testTag = when (badge) {
        Badge.Warning -> "BADGE_WARNING"
        Badge.Notification -> "BADGE_NOTIFICATION"
        Badge.Progress -> "BADGE_PROGRESS"
        else -> "BADGE_NONE"
    }
    Box(
        modifier = modifier.size(largeIconContainerSize),
        contentAlignment = Alignment.Center
    ) {
        WithBadge(
            badge = badge,
            modifier = Modifier.testTag(testTag),
            size = badgeSize,
            alignment = position
        ) {
            icon()
        }
    }
}

@Composable
private fun AccountLayout(
    profileImage: @Composable (size: Dp) -> Unit,
    profileName: @Composable () -> Unit,
    description: @Composable () -> Unit,
    modifier: Modifier = Modifier
) {
    HorizontalZebra(
        modifier = modifier,
        spacing = 1.5.unit
    ) {
        profileImage(5.unit)
        VerticalZebra(spacing = layoutSpaceTiny) {
            profileName()
            description()
        }
    }
}
