package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LiteLocalFeedItem
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.logic.getDefaultPluginsDirectory
import java.io.File

/**
 * IDEA64_VM_OPTIONS on Windows and IDEA_VM_OPTIONS elsewhere.
 */
val env_idea_vmoptions_file = "IDEA${if (OS.isWindows) "64" else ""}_VM_OPTIONS"

/**
 * Method for new model will be used in future
 */
@Deprecated("Method for new model will be used in future")
fun LiteLocalFeedItem.getVmOptionsPath(): File {
  return getChannelVmOptionsPath(applicationDir)
}

/**
 * Method for new model will be used
 */
@Deprecated("Method for new model will be used")
fun getChannelVmOptionsPath(applicationDir: File): File {
  // A sibling of the install directory, e.g. /opt/idea gives /opt/idea.vmoptions.
  return applicationDir.parentFile / "${applicationDir.name}.vmoptions"
}

fun LiteLocalFeedItem.getPluginsPath(): File = applicationDir.let { it.parentFile / "${it.name}.plugins" }

fun LiteLocalFeedItem.getConfigPath(): File? = IntelliJSettings.resolveIntellijConfigDirectory(this)

fun LocalFeedItem.resolvePluginsPath(): File {
  val intellij = feedItem.intelliJPlatform ?: error("This is not an IntelliJ based IDE: $this")

  // A blank idea.plugins.path counts as unset and falls back to the default config directories.
  val idea_plugins_path = IntelliJSettings.getChannelVmOptions(this).getSystemProperty("idea.plugins.path")?.takeIf { it.isNotBlank() }
  return (idea_plugins_path?.let { File(it) } ?: intellij.defaultConfigDirectories.getDefaultPluginsDirectory())
    .takeIf { it.path.isNotBlank() }
    ?: error("Failed to resolve plugins directory for $this")
}

fun editVmOptions(path: File, editor: (LegacyVmOptionsEditor) -> Unit) {
  LegacyVmOptionsEditor.readVmOptions(path).also(editor).save(path)
}

private fun normalizeVmOptionsPath(path: String): String {
  return path.trim().replace("\\\\", "/").replace("\\", "/")
}

fun getCommonDataFolder(configPath: String?, systemPath: String?): String {
  if (configPath.isNullOrBlank()) {
    return ""
  }
  if (systemPath.isNullOrBlank()) {
    return ""
  }

  val normalizedConfigPath = normalizeVmOptionsPath(configPath)
  val normalizedSystemPath = normalizeVmOptionsPath(systemPath)
  val commonBaseWithSlash = normalizedConfigPath.commonPrefixWith(normalizedSystemPath)
  // Example: C:/data/config and C:/data/system share the prefix C:/data/, giving the canonical
  // C:/data. Any other layout returns an empty string.
  if (normalizedConfigPath != "${commonBaseWithSlash}config" || normalizedSystemPath != "${commonBaseWithSlash}system") {
    return ""
  }

  return File(commonBaseWithSlash.trimEnd('/')).canonicalPath
}
