/*
 * Defines a durable entity with one required Boolean, attachDiagnostics, which is read through a
 * property delegated to the companion's attribute.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity

import fleet.kernel.DurableEntityType

import kotlinx.serialization.builtins.serializer

class CrashReportDialogProperties(override val eid: EID) : Entity {
  val attachDiagnostics: Boolean by attachDiagnosticsAttr

  companion object : DurableEntityType<CrashReportDialogProperties>(
    CrashReportDialogProperties::class, ::CrashReportDialogProperties) {
    /**
     * Declared as required, so each stored entity must carry this value.
     */
    val attachDiagnosticsAttr = requiredValue("attachDiagnostics", Boolean.serializer())
  }
}
