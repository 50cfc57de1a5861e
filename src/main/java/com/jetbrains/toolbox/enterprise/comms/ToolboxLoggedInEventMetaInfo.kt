/*
 * Declares the "/enterprise/logged-in" endpoint, whose request and response both carry no data and
 * are serialized as Unit.
 */
package com.jetbrains.toolbox.enterprise.comms

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.builtins.serializer

object ToolboxLoggedInEventMetaInfo : KotlinServiceMetaInfo<Unit, Unit>(
  Unit.serializer(),
  Unit.serializer()
) {

  override val endpoint: String
    get() = "/enterprise/logged-in"
}
