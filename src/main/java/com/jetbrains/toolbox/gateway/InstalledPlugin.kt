/*
 * Describes an installed plugin's name, description, version, icon, id and builtin flag, and can
 * be released through close().
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.Image
import java.io.Closeable
import com.jetbrains.toolbox.platform.tools.PluginId

interface InstalledPlugin : Closeable {
  val name: String
  val description: PluginDescription
  val version: BuildNumber
  val icon: Image
  val xmlId: PluginId

  /**
   * Joins the string forms of xmlId and version with a colon to make a short label.
   */
  val readable: String
    get() {
      return "$xmlId:$version"
    }

  val builtin: Boolean
}
