package com.jetbrains.toolbox.ui.widget.registry

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.ui.widget.spec.WidgetOnboardingActionRenderer

/**
 * One action the widget's onboarding page offers; features register theirs while they are
 * available. The page lists them by [sortOrder].
 */
class WidgetOnboardingActionEntity(override val eid: EID) : Entity {
  val actionId: String by actionIdAttr
  val sortOrder: Int by sortOrderAttr
  val renderer: WidgetOnboardingActionRenderer by rendererAttr

  companion object : EntityType<WidgetOnboardingActionEntity>(::WidgetOnboardingActionEntity) {
    private val actionIdAttr = requiredTransient<String>("actionId")
    private val sortOrderAttr = requiredTransient<Int>("sortOrder")
    private val rendererAttr = requiredTransient<WidgetOnboardingActionRenderer>("renderer")

    fun register(scope: ChangeScope, id: String, sortOrder: Int, renderer: WidgetOnboardingActionRenderer): WidgetOnboardingActionEntity =
      with(scope) {
        new {
          it[actionIdAttr] = id
          it[sortOrderAttr] = sortOrder
          it[rendererAttr] = renderer
        }
      }

    fun orderedByWeight(): List<WidgetOnboardingActionEntity> = all().sortedBy { it.sortOrder }
  }
}

/**
 * The ids of the onboarding actions the widget's page knows by name.
 */
object WellKnownOnboardingActionIds {
  const val browseTools = "browse-tools"
  const val Learn = "learn"
  const val RemoteDev = "remote-dev"
}
