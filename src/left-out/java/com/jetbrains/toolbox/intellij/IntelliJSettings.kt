/*
 * Keeps the per-version IntelliJ-based IDE settings in step with the Toolbox-managed IDE
 * lifecycle. The settings live in two siblings of each item's application directory: a
 * "<name>.vmoptions" file and a "<name>.plugins" directory. Install and change callbacks first
 * create the vmoptions file, copying it from a previous version, another item of the channel, the
 * user's own vmoptions or the feed defaults, and then point idea.plugins.path at the per-version
 * plugins directory. Every path that creates or changes the file ends in ensureCorrectSettings,
 * which enforces a minimum heap, a disabled platform update and the notification properties.
 * Install steps and commands run against a temp copy of the vmoptions, which is handed to the IDE
 * through environment variables.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LiteLocalFeedItem
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.logic.getDefaultPluginsDirectory
import java.io.File
import com.jetbrains.toolbox.LocalFeedItemsProvider
import com.jetbrains.toolbox.OS as ToolboxOS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.applicationHandler.ApplicationHandler
import com.jetbrains.toolbox.applicationHandler.InstallStage
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.common.io.moveFile
import com.jetbrains.toolbox.common.security.sha256base64
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.expandEnvironmentVariables
import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.feed.Command
import com.jetbrains.toolbox.feed.logic.getDefaultDirectory
import java.nio.file.Files
import org.tinylog.kotlin.Logger

/**
 * Holds "IDEA64_VM_OPTIONS" on Windows and "IDEA_VM_OPTIONS" elsewhere; withVmoptionsPath uses it
 * as both lookup key and variable to set.
 */
val env_idea_vmoptions_file = "IDEA${if (OS.isWindows) "64" else ""}_VM_OPTIONS"

/**
 * Method for new model will be used in future
 */
@Deprecated("Method for new model will be used in future")
fun LiteLocalFeedItem.getVmOptionsPath(): File {
  // Delegates to getChannelVmOptionsPath, so it names the same file the handler writes.
  return getChannelVmOptionsPath(applicationDir)
}

/**
 * Method for new model will be used
 */
@Deprecated("Method for new model will be used")
fun getChannelVmOptionsPath(applicationDir: File): File {
  // Builds the sibling file name, so applicationDir "/apps/ch-0/231.1" gives
  // "/apps/ch-0/231.1.vmoptions".
  return applicationDir.parentFile / "${applicationDir.name}.vmoptions"
}

/**
 * Sibling directory of the application dir, e.g. "/apps/ch-0/231.1" gives
 * "/apps/ch-0/231.1.plugins"; applyPluginsDirectory and reset write this path into
 * idea.plugins.path.
 */
fun LiteLocalFeedItem.getPluginsPath(): File = applicationDir.let { it.parentFile / "${it.name}.plugins" }

/**
 * Returns null when no explicit idea.config.path is set and the platform default directory does
 * not exist.
 */
fun LiteLocalFeedItem.getConfigPath(): File? = IntelliJSettings.resolveIntellijConfigDirectory(this)

fun LocalFeedItem.resolvePluginsPath(): File {
  // Throws IllegalStateException for items without IntelliJ platform data.
  val intellij = feedItem.intelliJPlatform ?: error("This is not an IntelliJ based IDE: $this")

  // A blank idea.plugins.path value counts as unset, so the platform default is used instead.
  val idea_plugins_path = IntelliJSettings.getChannelVmOptions(this).getSystemProperty("idea.plugins.path")?.takeIf { it.isNotBlank() }
  // If the resolved path is still blank, resolution fails with an error instead of returning a
  // relative empty path.
  return (idea_plugins_path?.let { File(it) } ?: intellij.defaultConfigDirectories.getDefaultPluginsDirectory())
    .takeIf { it.path.isNotBlank() }
    ?: error("Failed to resolve plugins directory for $this")
}

fun editVmOptions(path: File, editor: (LegacyVmOptionsEditor) -> Unit) {
  // Reads the file, lets the caller mutate the editor in place, then writes it back to the same
  // path.
  LegacyVmOptionsEditor.readVmOptions(path).also(editor).save(path)
}

private fun normalizeVmOptionsPath(path: String): String {
  return path.trim().replace("\\\\", "/").replace("\\", "/")
}

/**
 * Returns "" unless both paths are siblings named "config" and "system" under one base.
 */
fun getCommonDataFolder(configPath: String?, systemPath: String?): String {
  if (configPath.isNullOrBlank()) {
    return ""
  }
  if (systemPath.isNullOrBlank()) {
    return ""
  }

  val normalizedConfigPath = normalizeVmOptionsPath(configPath)
  val normalizedSystemPath = normalizeVmOptionsPath(systemPath)
  // For "/home/u/.X/config" and "/home/u/.X/system" the common prefix is "/home/u/.X/", because
  // the texts first differ at 'c' versus 's'.
  val commonBaseWithSlash = normalizedConfigPath.commonPrefixWith(normalizedSystemPath)
  // With "/a/config" and "/b/system" the prefix is "/", and "/config" is not "/a/config", so "" is
  // returned.
  if (normalizedConfigPath != "${commonBaseWithSlash}config" || normalizedSystemPath != "${commonBaseWithSlash}system") {
    return ""
  }

  // Drops the trailing slash before canonicalising, giving "/home/u/.X" in the example above.
  return File(commonBaseWithSlash.trimEnd('/')).canonicalPath
}

/**
 * Application handler whose callbacks act only on items that carry IntelliJ platform data.
 * localFeedItemsProvider supplies the other installed items of a channel as vmoptions sources.
 */
class IntelliJSettings(private val localFeedItemsProvider: LocalFeedItemsProvider) : ApplicationHandler {
    override val name: String
        get() = "IntelliJ Settings"

    override fun cleanupBaseImageBeforePatch(baseImageFeedItem: LiteLocalFeedItem) {
        // Deletes both per-version siblings so a patched base image starts without stale settings.
        removeVmOptionsFile(baseImageFeedItem)
        removePluginsDirectory(baseImageFeedItem)
    }

    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        // The vmoptions file is created first, so applyPluginsDirectory reads and updates the file
        // that was just seeded.
        handleVmOptions(item, null)
        applyPluginsDirectory(item, null)
    }

    override suspend fun onApplicationChanged(
        item: LocalFeedItem,
        previous: LocalFeedItem,
        progress: ActionProgress
    ) {
        // Passing previous lets both the vmoptions and the plugins be inherited from the version
        // being replaced.
        handleVmOptions(item, previous)
        applyPluginsDirectory(item, previous)
    }

    override suspend fun onApplicationRemoved(item: LocalFeedItem) {
        // Deletes the plugins directory, then the vmoptions file.
        removePluginsDirectory(item)
        removeVmOptionsFile(item)
    }

    /**
     * Does nothing, so uninstall leaves the per-version vmoptions and plugins in place.
     */
    override suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress?) {

    }

    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        if (item.feedItem.intelliJPlatform != null) {
            // force makes ensureCorrectSettings save the file even when no correction was needed.
            ensureCorrectSettings(item, force = true)
        }
    }

    /**
     * Reduces the channel vmoptions to the directory properties and resets the plugins path to the
     * per-version directory. Any item's plugins directory is then deleted, IntelliJ-based or not.
     */
    override suspend fun reset(item: LocalFeedItem) {
        if (item.feedItem.intelliJPlatform != null) {
            val channelVmoptionsPath = getChannelVmOptionsPath(item.applicationDir)
            val editor = LegacyVmOptionsEditor.readVmOptions(channelVmoptionsPath)
            // Matching is by prefix. For options "-Xmx2g" and "-Didea.config.path=/c" only the
            // second is kept, and "-Didea.plugins.path=<applicationDir>.plugins" is appended.
            val optionsToRetain = editor.options.filter {
                listOf("idea.config.path", "idea.system.path", "idea.log.path").any { key ->
                    it.startsWith("-D$key")
                }
            } + listOf("-Didea.plugins.path=${getPluginsPath(item).toNativeSeparatorsInVmOptions()}")

            LegacyVmOptionsEditor.fromList(optionsToRetain).save(channelVmoptionsPath)
        }
        removePluginsDirectory(item)
    }

    companion object {
        /**
         * Reads the item's vmoptions and resolves idea.config.path the same way install steps
         * resolve their directories.
         */
        fun resolveIntellijConfigDirectory(item: LiteLocalFeedItem): File? {
            val vmoptionsPath = getVmOptionsPath(item)
            val vmoptions = LegacyVmOptionsEditor.readVmOptions(vmoptionsPath)

            return resolveIntellijDataDirectory(item, vmoptions, "idea.config.path")
        }

        private fun resolveIntellijDataDirectory(
            item: LiteLocalFeedItem,
            vmoptions: LegacyVmOptionsEditor,
            name: String
        ): File? {
            // An explicit property wins and is returned without checking that it exists.
            vmoptions.getSystemProperty(name)?.let { return File(it) }

            // Falls back to the platform default directory for this property name, but only if
            // that directory exists. Non-IntelliJ items yield null.
            return item.feedItem.intelliJPlatform
                ?.let {
                    getDefaultDirectory(it.defaultConfigDirectories, name)
                }
                ?.takeIf { it.exists() }
        }

        /**
         * Points idea.plugins.path at the per-version plugins directory and seeds it with existing
         * plugins when it is first created.
         */
        fun applyPluginsDirectory(item: LocalFeedItem, previous: LocalFeedItem?) {
            item.feedItem.intelliJPlatform ?: return

            val vmoptions = getChannelVmOptions(item)

            // Only the first idea.plugins.path option is considered.
            val existing = vmoptions.getOptionsByPrefix("-Didea.plugins.path=").firstOrNull()

            if (existing != null) {
                val channelDir = item.channel.channelDirectory.toNativeSeparatorsInVmOptions()
                // A plugins path outside the channel directory counts as user-chosen and is left
                // unchanged. The early return also skips ensureCorrectSettings.
                if (!existing.startsWith(channelDir)) {
                    Logger.info("Found existing plugin dir for $item: $existing")
                    Logger.info("Version-specific plugin dir is not applied")

                    return
                }
            }

            val pluginsDir = getPluginsPath(item)
            if (!pluginsDir.isDirectory) {
                // The directory is seeded only when it does not yet exist, so the plugins already
                // in it are never overwritten.
                val existingPluginsDirectory = resolveBasePluginsDirectory(item, previous)
                if (existingPluginsDirectory != null) {
                    Files.createDirectory(pluginsDir.toPath())
                    existingPluginsDirectory.copyRecursively(pluginsDir)
                }
            }
            if (!pluginsDir.isDirectory) {
                // When nothing was found to copy, an empty directory is created, so the property
                // always points to an existing directory.
                pluginsDir.mkdir()
            }

            vmoptions.setSystemProperty("idea.plugins.path", pluginsDir.toNativeSeparatorsInVmOptions())
            vmoptions.save(getChannelVmOptionsPath(item.applicationDir))

            ensureCorrectSettings(item)
        }

        /**
         * Candidates are checked in order: the previous version's own plugins directory, the
         * previous platform default, then the current platform default. The first existing
         * directory is used, and null is returned if none exists.
         */
        private fun resolveBasePluginsDirectory(item: LocalFeedItem, previous: LocalFeedItem?): File? {
            return listOf(
                previous?.let { getPluginsPath(it) },
                previous?.feedItem?.intelliJPlatform?.defaultConfigDirectories?.let { getDefaultPluginsDirectory(it) },
                item.feedItem.intelliJPlatform?.defaultConfigDirectories?.let { getDefaultPluginsDirectory(it) }
            ).firstNotNullOfOrNull { it?.takeIf { dir -> dir.isDirectory } }?.also { dir ->
                Logger.info("Using plugins from " + dir.toString())
            }
        }

        /**
         * Reads the file with the system charset, merges it against the old and new feed defaults,
         * saves it, and then applies the corrections for the new defaults. Unlike the item
         * overload, this does not remove incompatible options.
         */
        fun upgradeVmOptions(vmoptionsPath: File, previousVmoptionsContent: String, nextVmoptionsContent: String) {
            val originalContent = vmoptionsPath.readText(ToolboxOS.systemCharset)
            upgradeVmOptions(originalContent, previousVmoptionsContent, nextVmoptionsContent).let {
                LegacyVmOptionsEditor.fromString(it).save(vmoptionsPath)
            }
            ensureCorrectSettings(vmoptionsPath, nextVmoptionsContent)
        }

        /**
         * Three-way merge of the user's file with the old and new feed defaults. Lines the user
         * added are kept, default lines dropped by the feed are removed, and new default lines are
         * added.
         */
        fun upgradeVmOptions(
            originalContent: String,
            previousVmoptionsContent: String,
            nextVmoptionsContent: String
        ): String {
            val originalEditor = LegacyVmOptionsEditor.fromString(originalContent)
            val previousLines = previousVmoptionsContent.lines().map { it.trim() }.filter { it.isNotBlank() }
            val previousEditor = LegacyVmOptionsEditor.fromString(previousVmoptionsContent)
            val nextLines = nextVmoptionsContent.lines().map { it.trim() }.filter { it.isNotBlank() }

            // For previous defaults "-Xmx750m,-Xss2m", next "-Xmx2048m,-Xss2m" and a user file
            // "-Xmx750m,-Xss2m,-Dfoo=1", this keeps "-Xss2m" and "-Dfoo=1" and drops "-Xmx750m".
            // Kept lines are not trimmed, only compared trimmed.
            val originalLinesRemovedOldOptions = originalContent
                .lines()
                .filter { it.isNotBlank() && (it.trim() !in previousLines || it.trim() in nextLines) }

            val currentEditor = LegacyVmOptionsEditor.fromList(originalLinesRemovedOldOptions)

            // Only lines that are new in the next defaults are applied, e.g. "-Xmx2048m" in the
            // example above.
            val toAddEditor = LegacyVmOptionsEditor.fromList(nextLines.filter { it !in previousLines })

            currentEditor.applyVmOptions(toAddEditor)

            // The user's heap is restored only when it differed from the old default, i.e. the
            // user changed it. An unchanged 750m therefore gives way to the new 2048m, while a
            // user's 4g is kept. A missing old default compares as "".
            originalEditor.xmx?.let { xmx ->
                if (xmx != previousEditor.xmx ?: "") {
                    currentEditor.xmx = xmx
                }
            }

            // directory properties of the original file are carried over as they were
            listOf("idea.config.path", "idea.system.path", "idea.plugins.path", "idea.log.path").forEach { propertyName ->
                originalEditor.getSystemProperty(propertyName)
                    ?.also { currentEditor.setSystemProperty(propertyName, it) }
            }

            // Returns the merged text, which the file overload parses again and saves.
            return currentEditor.toString()
        }

        /**
         * Each entry is a prefix, so "-XX:+UseX" also removes "-XX:+UseXYZ=1". The file is saved
         * even when nothing matched.
         */
        fun removeIncompatible(vmoptions_path: File, incompatible_options: List<String>) {
            val editor = LegacyVmOptionsEditor.readVmOptions(vmoptions_path)
            for (option in incompatible_options) {
                editor.removeOptionsByPrefix(option)
            }
            editor.save(vmoptions_path)
        }

        fun ensureCorrectSettings(item: LocalFeedItem, force: Boolean = false) {
            // The non-null assertion throws for non-IntelliJ items, so callers check
            // intelliJPlatform first or know the item has it.
            val platformData = item.feedItem.intelliJPlatform!!
            val vmOptionsPath = getChannelVmOptionsPath(item.applicationDir)
            // Incompatible options are removed before the corrections are applied to the saved
            // result.
            removeIncompatible(vmOptionsPath, platformData.incompatibleVmoptions)
            ensureCorrectSettings(vmOptionsPath, platformData.vmoptionsContent, force)
        }

        fun getChannelVmOptions(item: LocalFeedItem) =
            LegacyVmOptionsEditor.readVmOptions(getChannelVmOptionsPath(item.applicationDir))

        /**
         * Applies the corrections in place and saves only when something changed or force is set.
         * A missing file is logged and never created here.
         */
        private fun ensureCorrectSettings(
            vmoptionsPath: File,
            defaultVmoptionsContent: String,
            force: Boolean = false
        ) {
            if (!vmoptionsPath.exists()) {
                Logger.error("ensureCorrectSettings: channel vmoptions file does not exists: $vmoptionsPath")
                return
            }
            val defaults = LegacyVmOptionsEditor.fromString(defaultVmoptionsContent)
            val editor = LegacyVmOptionsEditor.readVmOptions(vmoptionsPath)
            var dirty = force

            val defaultXmx = defaults.xmx
            val defaultXmxInMb = defaults.xmxInMegaBytes
            // The heap check runs only if the feed default heap parses. For default 2048m, a file
            // with 1024m is raised to the default, 4096m is kept, and an unparsable value is
            // replaced.
            if (defaultXmx != null && defaultXmxInMb != null) {
                val xmxMb = editor.xmxInMegaBytes
                if (xmxMb == null) {
                    Logger.warn("ensureCorrectSettings: unable to parse xmx in $vmoptionsPath, " +
                            "restoring default value of $defaultXmx")
                    editor.xmx = defaultXmx
                    dirty = true
                } else if (xmxMb < defaultXmxInMb) {
                    Logger.warn("ensureCorrectSettings: current xmx ${xmxMb}m is less than default xmx ${defaultXmxInMb}m. " +
                            "Restoring default value of $defaultXmx in $vmoptionsPath")
                    editor.xmx = defaultXmx
                    dirty = true
                }
            } else {
                Logger.debug("ensureCorrectSettings: unable to parse default xmx for item $vmoptionsPath")
            }

            val noUpdateValue = editor.getSystemProperty("ide.no.platform.update")
            // Any value other than the exact text "true", including an absent one, is overwritten.
            if (noUpdateValue != "true") {
                Logger.info("ensureCorrectSettings: setting ide.no.platform.update to true in $vmoptionsPath")
                editor.setSystemProperty("ide.no.platform.update", "true")
                dirty = true
            }

            val temp = StandardPaths.tempDir.canonicalPath
            // A directory property is removed only if its path is under the temp directory and no
            // longer exists. Existing directories and all other missing paths are kept.
            for (dirProp in listOf("idea.config.path", "idea.system.path", "idea.plugins.path", "idea.log.path")) {
                editor.getSystemProperty(dirProp)?.let {
                    val dir = File(it)
                    if (!dir.exists() && dir.canonicalPath.startsWith(temp)) {
                        Logger.debug("$dirProp=${dir.canonicalPath} is under temp directory and doesn't exist, removing property")
                        editor.removeSystemProperty(dirProp)
                        dirty = true
                    }
                }
            }

            // Derived from the vmoptions path alone: "salt" + path + "alts" is reversed and then
            // SHA-256 hashed to Base64. The same file therefore always gets the same value and
            // does not count as a change on rerun.
            val toolboxTokenValue = ("salt$vmoptionsPath" + "alts").reversed().sha256base64()
            if (editor.getSystemProperty("toolbox.notification.token") != toolboxTokenValue) {
                editor.setSystemProperty("toolbox.notification.token", toolboxTokenValue)
                dirty = true
            }

            // The port file sits next to the vmoptions, e.g. "/apps/ch-0/231.1.vmoptions.port".
            val toolboxPortFile = vmoptionsPath.path + ".port"
            if (toolboxPortFile != editor.getSystemProperty("toolbox.notification.portFile")) {
                editor.setSystemProperty("toolbox.notification.portFile", toolboxPortFile)
                dirty = true
            }

            if (dirty) {
                Logger.info("ensureCorrectSettings: saving corrected file at $vmoptionsPath")
                editor.save(vmoptionsPath)
            }
        }

        fun makeChannelVmOptionsFromItemDefault(item: LocalFeedItem) {
            val platformData = item.feedItem.intelliJPlatform!!
            val vmoptionsPath = getChannelVmOptionsPath(item.applicationDir)
            val defaultVmoptionsContent = platformData.vmoptionsContent
            Logger.info("makeChannelVmOptionsFromItemDefault: restoring settings in '$vmoptionsPath' to feed item " +
                    "defaults:\n-----\n$defaultVmoptionsContent\n-----\n")
            // Overwrites any existing file with the feed defaults, then applies the removals and
            // corrections through the item overload.
            vmoptionsPath.writeText(defaultVmoptionsContent, ToolboxOS.systemCharset)
            ensureCorrectSettings(item)
        }
    }

    /**
     * Returns null when the feed gives no user vmoptions template. Otherwise the environment
     * variables in the template are expanded to a concrete path.
     */
    private fun getUserVmOptionsPath(item: LocalFeedItem): String? {
        val platformData = item.feedItem.intelliJPlatform ?: errorResult(
            "getUserVmOptionsPath: intellij section wasn't found in feed item")

        val userVmoptionsTemplate = platformData.userVmOptions
        if (userVmoptionsTemplate.isEmpty()) {
            return null
        }
        return expandEnvironmentVariables(userVmoptionsTemplate)
    }

    private fun getOtherChannelItems(item: LocalFeedItem): List<LocalFeedItem> {
        // Same channel but a different install directory, so the item itself is never its own
        // source.
        return localFeedItemsProvider.localItems.value.filter {
            it.channel == item.channel && !it.isEqualByInstallDir(item)
        }
    }

    /**
     * Windows only: each "<name>.orig" file in bin is renamed back to "<name>", e.g.
     * "idea64.exe.vmoptions.orig" back to "idea64.exe.vmoptions". A failed rename is logged and
     * the loop continues.
     */
    private fun restoreOriginalFilesInBin(installDir: String) {
        if (OS.isWindows) {
            File(installDir, "bin").listFiles { f ->
                f.isFile && f.name.endsWith(".orig")
            }?.forEach { origFile ->
                val file = origFile.parentFile.resolve(origFile.nameWithoutExtension)
                Logger.warn("Renaming $origFile to $file")
                try {
                    origFile.moveFile(file)
                } catch (t: Throwable) {
                    Logger.error(t, "Unable to rename $origFile to $file")
                }
            }
        }
    }

    /**
     * Creates the channel vmoptions once, choosing the first available source in this order: the
     * previous item, another item of the same channel, the user's vmoptions, then the feed
     * defaults.
     */
    fun handleVmOptions(item: LocalFeedItem, previous: LocalFeedItem?): Unit {
        if (item.feedItem.intelliJPlatform == null) {
            return
        }

        restoreOriginalFilesInBin(item.installDir)
        restoreUserVmOptions(item)

        val channelVmoptionsPath = getChannelVmOptionsPath(item.applicationDir)
        try {
            if (channelVmoptionsPath.exists()) {
                Logger.debug("Channel vmoptions file already exists: $channelVmoptionsPath")
                // An existing file is never replaced, but the finally block still applies the
                // corrections to it.
                return
            }
            if (previous != null) {
                val previousItemVmoptionsPath = getChannelVmOptionsPath(previous.applicationDir)
                if (previousItemVmoptionsPath.exists()) {
                    makeChannelVmOptionsFromPreviousItem(previous, item)
                    return
                }
            }

            for (previousItem in getOtherChannelItems(item)) {
                val previousItemVmoptionsPath = getChannelVmOptionsPath(previousItem.applicationDir)
                if (previousItemVmoptionsPath.exists()) {
                    makeChannelVmOptionsFromPreviousItem(previousItem, item)
                    return
                }
            }
            getUserVmOptionsPath(item)?.let {
                if (File(it).exists()) {
                    makeChannelVmOptionsFromUserVmOptions(it, item)
                    return
                }
            }
            makeChannelVmOptionsFromItemDefault(item)
        } finally {
            // Runs on every exit, including the early returns and thrown exceptions, whenever a
            // file ended up on disk.
            if (channelVmoptionsPath.exists()) {
                ensureCorrectSettings(item)
            }
        }
    }

    /**
     * Copies the other item's vmoptions and, if the feed defaults changed between the two
     * versions, merges them with upgradeVmOptions. A failed copy or upgrade falls back to the feed
     * defaults.
     */
    fun makeChannelVmOptionsFromPreviousItem(previous_item: LocalFeedItem, item: LocalFeedItem) {
        val channelVmOptionsPath = getChannelVmOptionsPath(item.applicationDir)
        val previousChannelVmOptionsPath = getChannelVmOptionsPath(previous_item.applicationDir)
        val previousChannelVmOptionsContent = previousChannelVmOptionsPath.readText(ToolboxOS.systemCharset)

        val intellijPlatformData = item.feedItem.intelliJPlatform

        if (intellijPlatformData == null) {
            Logger.warn("ASSERT: Empty intellij_platform_data in makeChannelVmOptionsFromPreviousItem")
            return
        }

        val previousIntellijPlatformData = previous_item.feedItem.intelliJPlatform

        if (previousIntellijPlatformData == null) {
            Logger.warn("ASSERT: Empty previous_intellij_platform_data in makeChannelVmOptionsFromPreviousItem")
            return
        }

        if (!previousChannelVmOptionsPath.exists()) {
            Logger.warn("ASSERT: previous_channel_vm_options_path does not exists in makeChannelVmOptionsFromPreviousItem: $previousChannelVmOptionsPath")
            return
        }

        try {
            // overwrite = false makes the copy fail if the target already exists, which sends this
            // path to the defaults fallback.
            previousChannelVmOptionsPath.copyTo(channelVmOptionsPath, overwrite = false)
            Logger.info("makeChannelVmOptionsFromPreviousItem: copy $previousChannelVmOptionsPath -> $channelVmOptionsPath")
        } catch (t: Throwable) {
            Logger.error(
                t,
                "makeChannelVmOptionsFromPreviousItem: unable to copy '$previousChannelVmOptionsPath' to '$channelVmOptionsPath, " +
                        "trying to restore defaults"
            )
            makeChannelVmOptionsFromItemDefault(item)
            return
        }

        val previousDefaultVmoptionsContent = previousIntellijPlatformData.vmoptionsContent
        val nextDefaultVmoptionsContent = intellijPlatformData.vmoptionsContent

        // With identical defaults the copied file is kept as it is; its corrections come from the
        // caller's finally block.
        if (previousDefaultVmoptionsContent != nextDefaultVmoptionsContent) {
            Logger.info("Upgrading vmoptions in $channelVmOptionsPath")
            Logger.info("Previous content is +<$previousChannelVmOptionsContent>>>")
            Logger.info("Previous default vmoptions are +<$previousDefaultVmoptionsContent>>>")
            Logger.info("Next default vmoptions are +<$nextDefaultVmoptionsContent>>>")
            try {
                upgradeVmOptions(channelVmOptionsPath, previousDefaultVmoptionsContent, nextDefaultVmoptionsContent)
            } catch (t: Throwable) {
                Logger.error(
                    t,
                    "makeChannelVmOptionsFromPreviousItem: unable to upgrade '$channelVmOptionsPath'." +
                            "Previous default vmoptions are '$previousDefaultVmoptionsContent'. " +
                            "Next default vmoptions are '$nextDefaultVmoptionsContent'. " +
                            "Error: ${t.message}"
                )
                // A failed merge may leave a half-written file, which the defaults then overwrite
                // completely.
                makeChannelVmOptionsFromItemDefault(item)
            }
            val errorMessagePrefix = "Upgrade result is +<"
            try {
                channelVmOptionsPath.readText(ToolboxOS.systemCharset)
            } catch (t: Throwable) {
                errorResult(
                    "$errorMessagePrefix: ${t.message}",
                    t
                )
            }
        }
    }

    /**
     * The target is deleted first so the non-overwriting copy can succeed. The user's file is
     * copied verbatim, and corrections come later from handleVmOptions.
     */
    fun makeChannelVmOptionsFromUserVmOptions(user_vm_options_path: String, item: LocalFeedItem) {
        val channelVmOptionsPath = getChannelVmOptionsPath(item.applicationDir)
        channelVmOptionsPath.delete()
        Logger.info("makeChannelVmOptionsFromUserVmOptions: copying user vmoptions from '$user_vm_options_path' to '$channelVmOptionsPath")
        try {
            File(user_vm_options_path).copyTo(channelVmOptionsPath, overwrite = false)
        } catch (t: Throwable) {
            Logger.error(
                t,
                "makeChannelVmOptionsFromUserVmOptions: unable to copy '$user_vm_options_path' to '$channelVmOptionsPath " +
                        "(${t.message}), trying to restore defaults"
            )
            makeChannelVmOptionsFromItemDefault(item)
        }
    }

    /**
     * Runs at most once per user vmoptions directory. It strips ide.no.platform.update from the
     * user's own file, guarded by a marker file next to it.
     */
    fun restoreUserVmOptions(item: LocalFeedItem) {
        val userVmOptionsPath = getUserVmOptionsPath(item) ?: return

        val userVmOptionsFile = File(userVmOptionsPath)
        if (!userVmOptionsFile.exists()) {
            return
        }

        val markerFile = userVmOptionsFile.parentFile.resolve(".toolbox.user.vmoptions.processed")
        if (markerFile.exists()) {
            Logger.debug("restoreUserVmOptions: marker file '$markerFile' exists, skipping any user vmoptions processing")
            return
        }

        try {
            // The marker is written before editing, so a failing edit is not retried. If writing
            // the marker fails, processing still continues and can repeat on a later call.
            markerFile.writeText("")
        } catch (e: Exception) {
            Logger.error(e, "Unable to create marker file ($markerFile), skipping")
        }

        try {
            userVmOptionsFile.editVmOptions { editor ->
                editor.removeSystemProperty("ide.no.platform.update")
            }
        } catch (e: Exception) {
            Logger.error(e, "Unable to remove 'ide.no.platform.update' in user vmoptions at $userVmOptionsPath," +
                    " skipping")
        }
    }

    /**
     * Copies the step's idea.log from logsDir into the Toolbox log at debug level, one trimmed
     * line per entry tagged with the step id.
     */
    override fun cleanupInstallStep(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        tempDir: File,
        logsDir: File
    ) {
        val logFile = logsDir / "idea.log"
        Logger.info("${logFile.name} contents")
        if (logFile.exists()) {
            val stepName = step.id
            logFile.readLines().forEach {
                Logger.debug("$stepName idea.log: ${it.trim()}")
            }
        }
        Logger.info("${logFile.name} end contents")
    }

    override fun cleanupInstallStepCommand(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        command: Command,
        tempDir: File,
        logsDir: File
    ) {
        // Adds nothing beyond the default handling of the base interface.
        super.cleanupInstallStepCommand(stage, item, step, command, tempDir, logsDir)
    }


    fun removeVmOptionsFile(item: LiteLocalFeedItem) {
        val channelVmoptionsPath = getChannelVmOptionsPath(item.applicationDir)
        // The isFile check keeps a directory with the same name from being deleted.
        if (channelVmoptionsPath.isFile) {
            channelVmoptionsPath.delete()
        }
    }

    fun removePluginsDirectory(item: LiteLocalFeedItem) {
        val dir = getPluginsPath(item)
        if (dir.exists()) {
            // Deletes the per-version plugins directory together with everything installed in it.
            dir.deleteRecursively()
        }
    }

    /**
     * Returns the wrapped environment together with the vmoptions file the step will use.
     */
    private fun <Wrapped, Wrapper : IntelliJInstallStepAdjuster.EnvPropertiesAccessWrapper<Wrapped, Wrapper>>
            Wrapper.withVmoptionsPath(tempDir: File, build: String, applicationDir: File
    ): Pair<Wrapped, File> {
        (this.additionalEnvironmentVariables[env_idea_vmoptions_file])?.let {
            // If the caller already set the IDEA vmoptions variable, that file is used as is and
            // nothing is copied.
            return Pair(this.flush(), File(it))
        }
        // a copy of the channel vmoptions goes to the temp directory and the vmoptions environment variables point to it
        val tempVmoptionsPath = tempDir / "$build.vmoptions"

        val channelVmoptionsPath = getChannelVmOptionsPath(applicationDir)
        if (channelVmoptionsPath.exists()) {
            // Without a channel file no temp copy is made, although the variables still point to
            // the temp path. An existing temp file makes the non-overwriting copy throw.
            channelVmoptionsPath.copyTo(tempVmoptionsPath, overwrite = false)
        }

        val envWrapper: Wrapper = run {
            val vmoptionsEnvironmentVariable = this.vmoptionsEnvironmentVariable
            if (vmoptionsEnvironmentVariable != null) {
                // The product-specific variable, when the wrapper has one, is set to the same temp
                // file as the generic IDEA variable.
                this + (vmoptionsEnvironmentVariable to tempVmoptionsPath.absolutePath)
            } else {
                this
            }
        }

        return (envWrapper + (env_idea_vmoptions_file to tempVmoptionsPath.absolutePath)).let { Pair(it.flush(), tempVmoptionsPath) }
    }

    /**
     * Prepares the temp vmoptions for an install step: configured data directories are copied or
     * created under tempDir and the properties are pointed at them, so the step leaves the real
     * config untouched.
     */
    override fun processInstallStep(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        tempDir: File,
        logsDir: File
    ): AdditionalInstallStep {
        val intellij = step.intellijOptions

        val (result, vmoptionsPath) = IntelliJInstallStepAdjuster.AdditionalInstallStepEnv(step)
            .withVmoptionsPath(tempDir, item.build, item.applicationDir)

        if (intellij != null) {
            val vmoptions = LegacyVmOptionsEditor.readVmOptions(vmoptionsPath)
            // Copying config directories is refused when idea.plugins.path lies outside the
            // channel directory. With no plugins property there is no check.
            if (intellij.dirsToCopy.isNotEmpty()) {
                vmoptions.getSystemProperty("idea.plugins.path")?.let {
                    val pluginDirsAreIsolated = it.startsWith(item.channel.channelDirectory.toNativeSeparatorsInVmOptions())
                    if (!pluginDirsAreIsolated) {
                        errorResult("Copying custom config directories is not supported when custom plugin directory is used")
                    }
                }
            }
            // Each entry is a property name such as "idea.config.path". Its directory is copied to
            // tempDir/idea.config.path and the property is rewritten to that copy.
            for (dirToCopyRelative in intellij.dirsToCopy) {
                val dirToCopy = resolveIntellijDataDirectory(item, vmoptions, dirToCopyRelative)
                    ?: errorResult("Can't resolve required config directory $dirToCopyRelative for local item ${item.installDir}")

                if (!dirToCopy.exists()) {
                    errorResult("Config directory $dirToCopy doesn't exist")
                }
                Logger.debug("${step.id}: copying directory $dirToCopy to a temp location $tempDir")
                val tempDirectory = tempDir / dirToCopyRelative
                dirToCopy.copyRecursively(tempDirectory)
                vmoptions.setSystemProperty(dirToCopyRelative, tempDirectory.toNativeSeparatorsInVmOptions())
            }
            // Each listed property gets a fresh, empty directory under tempDir.
            for (dirToCreate in intellij.dirsToCreate) {
                val tempDirectory = tempDir / dirToCreate
                tempDirectory.mkdirs()
                vmoptions.setSystemProperty(dirToCreate, tempDirectory.toNativeSeparatorsInVmOptions())
            }
            // Logs go to the same logsDir in which cleanupInstallStep looks for idea.log.
            vmoptions.setSystemProperty("idea.log.path", logsDir.toNativeSeparatorsInVmOptions())
            if (intellij.additionalVmoptionsContent.isNotEmpty()) {
                vmoptions.applyVmOptions(LegacyVmOptionsEditor.fromString(intellij.additionalVmoptionsContent))
            }
            // JVM agents are dropped for install steps
            vmoptions.removeOptionsByPrefix("-agentlib")
            // Changes are saved only to the temp copy; the channel vmoptions file is not modified.
            vmoptions.save(vmoptionsPath)
        }
        return result
    }

    override fun processInstallStepCommand(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        command: Command,
        tempDir: File,
        logsDir: File
    ): Command {
        val vmoptionsContent = command.intellijOptions?.additionalVmoptionsContent
        // Without additional content the command is returned unchanged and no temp vmoptions copy
        // is made.
        if (vmoptionsContent.isNullOrEmpty()) {
            return command
        }

        val (result, vmoptionsPath) = IntelliJInstallStepAdjuster.CommandEnv(command)
            .withVmoptionsPath(tempDir, item.build, item.applicationDir)

        val vmoptions = LegacyVmOptionsEditor.readVmOptions(vmoptionsPath)
        vmoptions.applyVmOptions(LegacyVmOptionsEditor.fromString(vmoptionsContent))
        // As for whole steps, -agentlib options are removed from the command's temp vmoptions
        // before saving.
        vmoptions.removeOptionsByPrefix("-agentlib")
        vmoptions.save(vmoptionsPath)
        return result
    }
}
