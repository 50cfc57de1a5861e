/*
 * Creates a notification entity inside a database change scope by passing every argument unchanged
 * to NotificationEntity.new and returning the result. Description, button and secondary links
 * default to null, and duration has no default, so every caller must choose one.
 */
package com.jetbrains.toolbox.platform.notifications

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.api.localization.LocalizableString

fun ChangeScope.showNotification(
    category: NotificationCategory,
    title: LocalizableString,
    icon: NotificationIcon?,
    severity: NotificationSeverity,
    description: LocalizableString? = null,
    buttonAction: NotificationButton? = null,
    secondaryActions: List<NotificationLink>? = null,
    duration: NotificationDuration,
    showSystemNotificationIfNeeded: Boolean = true,
    important: Boolean = false,
): NotificationEntity {
    // Named arguments keep the parameters from being swapped between the two lists, where several
    // share a type.
    return NotificationEntity.new(
        category = category,
        title = title,
        icon = icon,
        severity = severity,
        description = description,
        buttonAction = buttonAction,
        secondaryActions = secondaryActions,
        duration = duration,
        showSystemNotificationIfNeeded = showSystemNotificationIfNeeded,
        important = important,
    )
}
