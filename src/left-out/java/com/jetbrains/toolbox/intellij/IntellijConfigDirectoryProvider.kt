/*
 * Finds an install's config directory. An explicit idea.config.path in its VM options wins.
 * Otherwise the platform's default directory is used, but only if it exists on disk. Items without
 * IntelliJ platform data and without an override give null.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LiteLocalFeedItem
import com.jetbrains.toolbox.feed.logic.getDefaultDirectory
import com.jetbrains.toolbox.intellij.vmoptions.IntellijVmOptionsEditor
import com.jetbrains.toolbox.intellij.vmoptions.LegacyVmOptionsManager
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath

class IntellijConfigDirectoryProvider(private val vmOptionsManager: LegacyVmOptionsManager) {

  fun resolveIntellijConfigDirectory(item: LiteLocalFeedItem): Path? {
    val vmOptions = vmOptionsManager.createEditor(vmOptionsManager.getVmOptionsPath(item))

    return resolveIntellijDataDirectory(item, vmOptions, "idea.config.path")
  }

  private fun resolveIntellijDataDirectory(
    item: LiteLocalFeedItem,
    vmOptions: IntellijVmOptionsEditor,
    name: String,
  ): Path? {
    // The override path is returned without checking that it exists, unlike the default path.
    vmOptions.getSystemProperty(name)?.let { return it.value.toPath() }
    val intellij = item.feedItem.intelliJPlatform ?: return null
    val result = intellij.defaultConfigDirectories.getDefaultDirectory(name)
    if (!result.exists()) return null
    return result.toOkioPath()
  }
}
