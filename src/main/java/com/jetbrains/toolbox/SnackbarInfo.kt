package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusEnums

/**
 * A notification shown at the bottom of the window, with up to two buttons.
 */
data class SnackbarInfo(
    val title: String,
    val text: String,
    val actionButtonText: String? = null,
    val actionButtonNegative: String? = null,
    /**
     * A transient notification is not kept in the notification list once it closes.
     */
    val isTransient: Boolean = false,
    val notificationType: FusEnums.NotificationType? = null,
    val durationOverride: InAppNotificationDuration? = null,
    val idForTests: String? = null,
    val id: String? = null,
)

enum class InAppNotificationDuration { Short, Long, Indefinite }

/**
 * How the user closed a notification.
 */
enum class SnackbarResult { PrimaryAction, SecondaryAction, ActionPerformed, Dismissed, NoAction }
