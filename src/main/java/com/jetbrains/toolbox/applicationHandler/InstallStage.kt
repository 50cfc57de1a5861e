/*
 * Names the two stages that the install-step hooks receive.
 */
package com.jetbrains.toolbox.applicationHandler

enum class InstallStage {
  Install,
  Uninstall
}
