/*
 * Draws one notification as a blurred card tinted by its severity, with an optional icon, a title,
 * a description, a progress bar and action controls. NotificationMessage reads the entity and maps
 * its presentation through backgroundColor, tintColor and iconTint, then hands any progress to
 * OurProgress. Every action and the close button runs inside changeDatabase, so pressing one can
 * remove the notification. Placement decides only the card's look: shadow and hover are added only
 * for OverContent.
 */
package com.jetbrains.toolbox.ui.notifications

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.notifications.HandlerScope
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.platform.notifications.NotificationProgress
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.NotificationsPlacement
import com.jetbrains.toolbox.ui.components.ProgressTooltip
import com.jetbrains.toolbox.ui.letIf
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.decorations.outsideShadow
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.VSpacer
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.defaultTypography
import org.jetbrains.crystal.theme.ThemeColor

@Composable
fun NotificationMessage(
    notification: NotificationEntity,
    notificationsPlacement: NotificationsPlacement? = NotificationsPlacement.BelowContent,
    modifier: Modifier = Modifier,
) {
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current
    // Keyed on the handler, so the same function reference is kept across recompositions until
    // LocalUriHandler changes; actions reach it only through the HandlerScope built on the next
    // line.
    val openLink = remember(uriHandler) { uriHandler::openUri }
    val scope = HandlerScope(openLink)
    // A null placement counts as not a popup and gets the flat look, just like BelowContent.
    val isPopup = notificationsPlacement == NotificationsPlacement.OverContent
    val blendColor = CrystalPalette.Notifications.base

    Message(
        null,
        // Notifications shown over the content get a shadow and react to hovering
        modifier = modifier.letIf(isPopup) {
            it.outsideShadow(
                blurRadius = 8.dp,
                offsetY = 4.dp,
                color = CrystalPalette.Notifications.shadow.current,
            ).hoverable()
        },
        paddingValues = PaddingValues(
            horizontal = 1.1.unit,
            vertical = 1.unit,
        ),
        contentColor = tintColor(notification.presentation).current,
        backgroundKind = MessageBackground.Blur(backgroundColor(notification.presentation).current, blendColor.current),
    ) {
        // SpaceBetween pushes the close button to the far right, while the weighted row on the
        // left takes all the remaining width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            SpacedRow(0.8.unit, modifier = Modifier.weight(1f).padding(start = 4.dp, top = 4.dp)) {
                // With no icon, the text column starts right at the padded edge and there is no
                // empty icon slot.
                notification.icon?.let { icon ->
                    Icon(
                        key = icon.iconKey,
                        size = 2.unit,
                        tint = iconTint(notification.presentation).current,
                    )
                }
                SpacedColumn(0.6.unit) {
                    val title = notification.title.localize(i18n)
                    val description = notification.description?.localize(i18n)

                    // The title switches from body1 to the larger h4 only when a description
                    // follows it, so a title-only notification reads as plain body text.
                    Text(
                        text = title,
                        style = if (description != null) defaultTypography.h4 else defaultTypography.body1,
                    )

                    description?.let {
                        Text(
                            text = it,
                            color = CrystalPalette.General.secondaryText.current,
                            modifier = Modifier.padding(top = 0.4.unit)
                        )
                    }

                    // The progress block appears only when progress is set; the bar's corner
                    // radius is half the indicator's stroke width, which rounds its ends fully.
                    notification.progress?.let { progress ->
                        OurProgress(
                            progress = progress,
                            indicatorModifier = Modifier
                                .padding(top = 0.5.unit, bottom = 0.25.unit)
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2))
                        )

                        (progress as? NotificationProgress.Determinate)?.text?.localize(i18n)?.takeIf { it.isNotEmpty() }
                            ?.let { text ->
                                Text(text, color = CrystalPalette.General.secondaryText.current, style = MaterialTheme.typography.body2)
                            }
                    }

                    val primaryLink = notification.primaryAction
                    val secondaryLinks = notification.secondaryActions

                    // The whole action row, including the spacer below it, is skipped when there
                    // is no primary action and the secondary list is null or empty.
                    if (primaryLink != null || !secondaryLinks.isNullOrEmpty()) {
                        FlowRow(
                            modifier = Modifier.padding(top = 0.9.unit),
                            verticalArrangement = Arrangement.spacedBy(1.unit),
                            horizontalArrangement = Arrangement.spacedBy(2.unit),
                            itemVerticalAlignment = Alignment.CenterVertically
                        ) {
                            if (primaryLink != null) {
                                Button(
                                    text = primaryLink.text.localize(i18n),
                                    primary = primaryLink.primary,
                                    onClick = changeDatabase {
                                        // The action runs before the delete, so it still sees the
                                        // notification; a notification that is not closable stays
                                        // visible after its action.
                                        primaryLink.perform.invoke(scope)
                                        if (notification.closable) {
                                            delete(notification)
                                        }
                                    }
                                )
                            }

                            // Secondary actions appear as links in list order, and FlowRow wraps
                            // them onto new lines when the card is too narrow.
                            secondaryLinks?.forEach { link ->
                                Link(
                                    text = link.text.localize(i18n),
                                    onClick = changeDatabase {
                                        link.perform.invoke(scope)
                                        if (notification.closable) {
                                            delete(notification)
                                        }
                                    }
                                )
                            }
                        }

                        VSpacer(0.27.unit)
                    }
                }
            }
            // Only closable notifications get the close button; others can be removed only by
            // whatever created them.
            if (notification.closable) {
                IconButton(
                    icon = GenericImageKeys.Close,
                    onClick = changeDatabase { delete(notification) },
                )
            }
        }
    }
}

/**
 * The when covers all four severities with no else branch, so adding a severity will not compile
 * until it gets a colour here and in tintColor.
 */
private fun backgroundColor(severity: NotificationSeverity): ThemeColor =
    when (severity) {
        NotificationSeverity.Generic -> CrystalPalette.Notifications.default
        NotificationSeverity.Error -> CrystalPalette.Statuses.redSubtleBackground
        NotificationSeverity.Warning -> CrystalPalette.Statuses.yellowSubtleBackground
        NotificationSeverity.Success -> CrystalPalette.Statuses.greenSubtleBackground
    }

private fun tintColor(severity: NotificationSeverity): ThemeColor =
    when (severity) {
        NotificationSeverity.Generic -> CrystalPalette.Notifications.defaultTint
        NotificationSeverity.Error -> CrystalPalette.Statuses.red
        NotificationSeverity.Warning -> CrystalPalette.Statuses.yellow
        NotificationSeverity.Success -> CrystalPalette.Statuses.green
    }

/**
 * Generic icons use the primary text colour instead of the generic content tint; every other
 * severity shares its tint with the card's content.
 */
private fun iconTint(severity: NotificationSeverity): ThemeColor = when (severity) {
    NotificationSeverity.Generic -> CrystalPalette.General.primaryText
    else -> tintColor(severity)
}

/**
 * Indeterminate progress shows the looping bar. Determinate progress animates the bar toward each
 * new value instead of jumping to it.
 */
@Composable
private fun OurProgress(progress: NotificationProgress, indicatorModifier: Modifier) {
    when (progress) {
        is NotificationProgress.Indeterminate -> LinearProgressIndicator(modifier = indicatorModifier)

        is NotificationProgress.Determinate -> {
            val progressValue = progress.value
            // The remember has no key, so the Animatable survives value changes and starts from
            // the first value it saw; on first display the bar therefore does not sweep up from
            // zero.
            val progressState = remember { Animatable(progressValue) }

            // The tooltip receives the target value and the bar receives the animated one. When
            // the value moves from 0.2 to 0.6, the tooltip reads 0.6 at once while the bar glides
            // over from 0.2.
            ProgressTooltip(progressValue) {
                LinearProgressIndicator(progress = progressState.value, modifier = indicatorModifier)
            }

            // The effect restarts whenever the value changes, which cancels any running animation
            // and sends the bar toward the newest target. On the first run, the target equals the
            // starting value, so nothing moves.
            LaunchedEffect(progressValue) {
                progressState.animateTo(progressValue, ProgressIndicatorDefaults.ProgressAnimationSpec)
            }
        }
    }
}
