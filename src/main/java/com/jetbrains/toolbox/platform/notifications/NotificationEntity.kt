/*
 * Stores one notification as a database entity: the companion declares typed attributes, the
 * context-bound new writes them in one change and stamps the creation time, and each instance
 * reads the attributes back through delegated properties. Only time is declared with a serializer;
 * every other attribute is transient. Progress starts unset and changes only through the two
 * progress setters, which, like new, need a ChangeScope and so run inside a database change.
 */
package com.jetbrains.toolbox.platform.notifications

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.serialization.builtins.serializer
import kotlin.time.Clock
import kotlin.time.Instant

// @formatter:off
data class NotificationEntity internal constructor(override val eid: Int) : Entity {
  companion object : EntityType<NotificationEntity>(NotificationEntity::class, ::NotificationEntity) {
    // @formatter:on
    private val categoryAttr = requiredTransient<NotificationCategory>("category")

    private val timeAttr = requiredValue("time", Instant.serializer())
    private val titleAttr = requiredTransient<LocalizableString>("title")
    private val descriptionAttr = optionalTransient<LocalizableString>("description")
    private val iconAttr = optionalTransient<NotificationIcon>("icon")
    private val durationAttr = requiredTransient<NotificationDuration>("duration")
    private val progressAttr = optionalTransient<NotificationProgress>("progress")
    private val buttonActionAttr = optionalTransient<NotificationButton>("buttonAction")
    private val secondaryActionsAttr = optionalTransient<List<NotificationLink>>("secondaryActions")
    /**
     * Attributes given a default lambda fall back to it when unset, so severity is Generic, no
     * system notification is requested, the notification is closable and it is not important.
     */
    private val severityAttr =
      requiredTransient<NotificationSeverity>("severity") { NotificationSeverity.Generic }
    private val showSystemNotificationIfNeededAttr =
      requiredTransient<Boolean>("showSystemNotificationIfNeeded") { false }
    /**
     * new never writes this attribute, so notifications it creates stay closable with the default
     * true.
     */
    private val closableAttr = requiredTransient<Boolean>("closable") { true }
    private val importantAttr = requiredTransient<Boolean>("important") { false }


    context(_: ChangeScope)
    /**
     * Reads the clock itself instead of taking a time, so time is the moment the entity was
     * created; it leaves progress unset, so progress reads null until a setter runs.
     */
    internal fun new(
      category: NotificationCategory,
      title: LocalizableString,
      icon: NotificationIcon?,
      severity: NotificationSeverity,
      description: LocalizableString?,
      buttonAction: NotificationButton?,
      secondaryActions: List<NotificationLink>?,
      duration: NotificationDuration,
      showSystemNotificationIfNeeded: Boolean,
      important: Boolean
    ): NotificationEntity = new {
      it[timeAttr] = Clock.System.now()
      it[titleAttr] = title
      it[categoryAttr] = category
      it[iconAttr] = icon
      it[descriptionAttr] = description
      it[buttonActionAttr] = buttonAction
      it[secondaryActionsAttr] = secondaryActions
      it[durationAttr] = duration
      it[severityAttr] = severity
      it[showSystemNotificationIfNeededAttr] = showSystemNotificationIfNeeded
      it[importantAttr] = important
    }
  }

  private val category: NotificationCategory by categoryAttr
  val time: Instant by timeAttr
  val title: LocalizableString by titleAttr
  val description: LocalizableString? by descriptionAttr
  val icon: NotificationIcon? by iconAttr
  val progress: NotificationProgress? by progressAttr
  val duration: NotificationDuration by durationAttr
  val primaryAction: NotificationButton? by buttonActionAttr
  val secondaryActions: List<NotificationLink>? by secondaryActionsAttr
  /**
   * presentation exposes the severity attribute under a different name.
   */
  val presentation: NotificationSeverity by severityAttr
  val showSystemNotificationIfNeeded: Boolean by showSystemNotificationIfNeededAttr
  val closable: Boolean by closableAttr
  val important: Boolean by importantAttr

  context(_: ChangeScope)
  fun setIndeterminateProgress() {
    // Replaces any determinate progress set earlier, just as setProgress replaces this one.
    this[progressAttr] = NotificationProgress.Indeterminate
  }

  context(_: ChangeScope)
  /**
   * value and text are stored as given, with no range check here.
   */
  fun setProgress(value: Float, text: LocalizableString?) {
    this[progressAttr] = NotificationProgress.Determinate(value, text)
  }
}
