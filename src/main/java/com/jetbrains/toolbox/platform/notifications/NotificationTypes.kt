package com.jetbrains.toolbox.platform.notifications

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.image.ImageKey
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** A kind of notification the user can recognise (and, by its [id], turn off). */
data class NotificationCategory(val id: String, val name: LocalizableString)

/** How a notification looks: plain, or coloured as an error, a warning or a success. */
enum class NotificationSeverity { Generic, Error, Warning, Success }

/** How long a notification stays; [duration] is null for one that stays until it is closed. */
enum class NotificationDuration(val duration: Duration?) {
    Short(5.seconds), Medium(10.seconds), Long(20.seconds), Indefinite(null)
}

/** The notification's icon; [iconKey] is the image it draws. */
enum class NotificationIcon(val iconKey: ImageKey) {
    Error(GenericImageKeys.error), Warning(GenericImageKeys.warning), Info(GenericImageKeys.information), Success(GenericImageKeys.checkmark);

    companion object {
        val error: NotificationIcon @JvmName("errorIcon") get() = Error
        val warning: NotificationIcon @JvmName("warningIcon") get() = Warning
        val info: NotificationIcon @JvmName("infoIcon") get() = Info
    }
}

/** The one button of a notification; a primary one is drawn as the main choice. */
class NotificationButton private constructor(
    val text: LocalizableString,
    val primary: Boolean,
    val perform: HandlerScope.() -> Unit,
) {
    companion object {
        fun primary(text: LocalizableString, perform: HandlerScope.() -> Unit = {}) = NotificationButton(text, true, perform)

        fun secondary(text: LocalizableString, perform: HandlerScope.() -> Unit = {}) = NotificationButton(text, false, perform)
    }
}

/** The progress a notification shows: a moving bar, or a share done ([value] 0..1) with an optional text. */
sealed class NotificationProgress {
    data object Indeterminate : NotificationProgress()

    data class Determinate(val value: Float, val text: LocalizableString?) : NotificationProgress()
}

enum class NotificationOkCancelOutcome { Ok, Cancel }
