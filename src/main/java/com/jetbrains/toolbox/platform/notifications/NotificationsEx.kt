/*
 * Shortcut helpers that build common notifications through showNotification. The info and error
 * variants differ only in icon and severity, and both use the short duration. The OK/Cancel
 * variant connects its primary button and optional cancel link to a deferred supplied by the
 * caller. It then records a handle entity that links the notification to that deferred before
 * returning the notification.
 */
package com.jetbrains.toolbox.platform.notifications

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import kotlinx.coroutines.CompletableDeferred

/**
 * A single category instance, used by every helper here unless a caller passes another.
 */
private val MiscNotifications = NotificationCategory("misc", trl("Miscellaneous"))

fun ChangeScope.showInfoNotification(
    text: LocalizableString,
): NotificationEntity {
    return showNotification(
        category = MiscNotifications,
        title = text,
        icon = null,
        severity = NotificationSeverity.Generic,
        duration = NotificationDuration.Short,
    )
}

fun ChangeScope.showErrorNotification(
    text: LocalizableString,
): NotificationEntity {
    return showNotification(
        category = MiscNotifications,
        title = text,
        icon = NotificationIcon.Error,
        severity = NotificationSeverity.Error,
        duration = NotificationDuration.Short,
    )
}

fun ChangeScope.showOkCancelNotification(
    text: LocalizableString,
    description: LocalizableString? = null,
    category: NotificationCategory = MiscNotifications,
    okText: LocalizableString = trl("OK"),
    cancelText: LocalizableString? = trl("Cancel"),
    duration: NotificationDuration = NotificationDuration.Indefinite,
    outcome: CompletableDeferred<NotificationOkCancelOutcome?>,
): NotificationEntity {
    // CompletableDeferred.complete keeps only the first value, so once OK or Cancel is chosen,
    // later clicks leave the outcome unchanged.
    val okAction = NotificationButton.primary(okText) {
        outcome.complete(NotificationOkCancelOutcome.Ok)
    }

    // When cancelText is null no link is made, and listOfNotNull then yields an empty list of
    // secondary actions.
    val cancelAction = cancelText?.let {
        NotificationLink.default(it) {
            outcome.complete(NotificationOkCancelOutcome.Cancel)
        }
    }

    val notification = showNotification(
        category = category,
        title = text,
        icon = null,
        severity = NotificationSeverity.Generic,
        description = description,
        buttonAction = okAction,
        secondaryActions = listOfNotNull(cancelAction),
        duration = duration,
    )

    NotificationOkCancelHandleEntity.new(notification, outcome)
    return notification
}
