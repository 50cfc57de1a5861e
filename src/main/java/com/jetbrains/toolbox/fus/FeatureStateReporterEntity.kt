/*
 * An entity that holds a reporter callback. Its type is a plain EntityType, not a
 * DurableEntityType, and the callback is a transient attribute.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

class FeatureStateReporterEntity(override val eid: EID, ) : Entity {
  val reporter: () -> Unit by reporterAttr

  companion object : EntityType<FeatureStateReporterEntity>(FeatureStateReporterEntity::class, ::FeatureStateReporterEntity) {
    /**
     * A transient attribute holds the lambda as it is, so no serializer is given.
     */
    val reporterAttr = requiredTransient<() -> Unit>("reporter")

    context(_: ChangeScope)
    fun create(reporter: () -> Unit): FeatureStateReporterEntity = new {
      it[reporterAttr] = reporter
    }
  }
}
