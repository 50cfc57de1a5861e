/*
 * Keeps two durable boolean settings for a freeze report dialog in a single shared entity.
 * instance() returns the existing entity, or creates it inside change with both flags false.
 * Updates need a ChangeScope.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.rhizome.toolboxStorageKey

import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.change
import fleet.kernel.rebase.shared

import kotlinx.serialization.builtins.serializer

class FreezeReportDialogProperties(override val eid: EID) : Entity {
  val infoExpanded: Boolean by infoExpandedAttr
  val attachDiagnostics: Boolean by attachDiagnosticsAttr

  /**
   * Callers must already hold a ChangeScope, for example inside change { }, as create below does.
   */
  context(_: ChangeScope)
  fun updateInfoExpanded(expanded: Boolean) {
    set(infoExpandedAttr, expanded)
  }

  context(_: ChangeScope)
  fun updateAttachDiagnostics(attach: Boolean) {
    set(attachDiagnosticsAttr, attach)
  }

  companion object : DurableEntityType<FreezeReportDialogProperties>(FreezeReportDialogProperties::class, ::FreezeReportDialogProperties) {
    /**
     * Both attributes are required, so create gives each one a value before the entity exists.
     */
    private val infoExpandedAttr = requiredValue(name = "infoExpanded", serializer = Boolean.serializer())
    private val attachDiagnosticsAttr = requiredValue(name = "attachDiagnostics", serializer = Boolean.serializer())

    // Returns the existing entity, creating it on first access.
    suspend fun instance() = singleOrNull()
                             ?: change {
                               // This runs only when singleOrNull returned null. change supplies
                               // the ChangeScope that create needs.
                               create()
                             }

    private fun ChangeScope.create(): FreezeReportDialogProperties {
      return shared {
        FreezeReportDialogProperties.new {
          // New entities start with the info section collapsed and diagnostics not attached.
          it[infoExpandedAttr] = false
          it[attachDiagnosticsAttr] = false
          // This tags the entity with toolboxStorageKey under Durable.storageKeyAttr.
          it[Durable.storageKeyAttr] = toolboxStorageKey
        }
      }
    }
  }
}
