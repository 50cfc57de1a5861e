package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.ExeIconProvider
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.common.put
import com.jetbrains.toolbox.common.toObject
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.set
import com.jetbrains.toolbox.feed.ApplicationPackage
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.logic.toJson
import com.jetbrains.toolbox.platform.CpuArch
import com.jetbrains.toolbox.platform.Platform
import com.jetbrains.toolbox.resharper.model.InstalledDotNetTool
import java.io.File
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger

class ReSharperHelper(private val dotNetToolDetector: DotNetToolDetector, private val exeIconProvider: ExeIconProvider) {

    // Collects open items for Visual Studio instances that have a ReSharper platform of the same wave and hive installed,
    // plus the dotPeek/dotMemory/dotTrace/dotCover tools installed for that wave and hive.
    fun getOpenFeedItems(localDetectedFeed: List<LocalFeedItem>, localEntry: ApplicationManagerModelLocalEntry): List<LocalFeedItem> {
        localEntry.localItem.feedItem.resharper ?: return emptyList()

        // The wave is the numeric first build component, so components ["231", "0"] give 231; a
        // non-numeric component yields an empty list.
        val wave = localEntry.rootItem.build.components.first().toIntOrNull() ?: return emptyList()

        val hive = getHiveFromChannelSettings(localEntry.settings) ?: return emptyList()

        // Tools are detected once and reused for both the Visual Studio matching and every addTool
        // call.
        val tools = dotNetToolDetector.detectInstalledDotNetTools().toList()

        val openVisualStudioNodes = mutableListOf<LocalFeedItem>()
        localDetectedFeed.forEach { item ->
            if (!LegacyVisualStudioHelper.isVisualStudioApplicationType(item.applicationType)) return@forEach
            if (LegacyVisualStudioHelper.getHive(item) != hive) return@forEach

            val vsPlatformVersion = item.build.components.first().toIntOrNull() ?: return@forEach

            val instanceId = LegacyVisualStudioHelper.getInstanceId(item)
            // Tools installed into a specific Visual Studio instance carry the instance id in
            // their hive, so instance abc with hive Test must match "_abcTest"; without an id the
            // plain hive is compared.
            val hiveToMatch = if (instanceId != null) "_${instanceId}$hive" else hive

            val found = tools.any { tool ->
                tool.shortName == "ReSharperPlatformVs$vsPlatformVersion" && tool.hive == hiveToMatch && tool.wave == wave
            }
            if (found) openVisualStudioNodes.add(item)
        }

        // On ARM64 the a-suffixed executable is listed first, so it wins over the x64 one when
        // both exist.
        val isArm64 = Platform.cpuArch == CpuArch.ARM64

        addTool(
            tools, wave, hive, "dotPeek", listOfNotNull(if (isArm64) "dotPeek64a.exe" else null, "dotPeek64.exe"),
            localEntry.rootItem, openVisualStudioNodes
        )

        addTool(
            tools, wave, hive, "dotMemory", listOfNotNull(
                if (isArm64) "dotMemory.UI.64a.exe" else null, "dotMemory.UI.64.exe", "dotMemory64.exe"
            ), localEntry.rootItem, openVisualStudioNodes
        )

        addTool(
            tools, wave, hive, "dotTrace", listOfNotNull(
                if (isArm64) "dotTrace64a.exe" else null, "dotTrace64.exe"
            ), localEntry.rootItem, openVisualStudioNodes
        )

        addTool(
            tools, wave, hive, "dotCover", listOfNotNull(
                if (isArm64) "dotCover.UI.64a.exe" else null, "dotCover.UI.64.exe", "dotCover.Shell.exe"
            ), localEntry.rootItem, openVisualStudioNodes
        )

        val openSettingsTarget = toJson(localEntry.localItem.feedItem).toMutableMap().apply {
            put("is_private_open_item", true)
            put("custom_open_item_name", "resharper_settings")
            val pkg = toObject(this["package"]).toMutableMap()
            pkg.put("arguments", "/Hive=$hive")
            set("package", pkg)
        }

        // The flag applies only when the settings hold an explicit true; null settings leave the
        // items unchanged, including the tool items added above.
        val runAsAdministrator = localEntry.settings?.runAsAdmin == true
        return if (runAsAdministrator) openVisualStudioNodes.map { node -> node.withRunAsAdministrator(true) } else openVisualStudioNodes
    }

    fun getHiveFromChannelSettings(channelSettings: ChannelSettings?): String? = channelSettings?.resharper?.hive

    /**
     * Tools must match name, wave and the plain hive exactly; instance-specific hives are not
     * considered here.
     */
    private fun addTool(
        tools: List<InstalledDotNetTool>, wave: Int, hive: String, toolName: String, exeNames: List<String>, rootItem: RemoteFeedItem,
        toolsList: MutableList<LocalFeedItem>
    ) {
        tools.forEach { tool ->
            if (tool.shortName != toolName || tool.wave != wave || tool.hive != hive) return@forEach

            // Executables are probed in list order, and the first existing file wins.
            exeNames.forEach { exeName ->
                val toolPath = tool.directory.resolve(exeName).toFile()
                if (!toolPath.exists()) return@forEach

                toolsList.add(makeOpenToolFeedItem(toolPath, rootItem.version, rootItem.build, toolName))
                // This returns from addTool itself, not just from the lambda, so at most one item
                // is added per tool name even if several installations match.
                return
            }

            // none of the known executables exist... just log a warning
            Logger.warn(
                "Tool $toolName wave $wave hive $hive was detected at '${tool.directory}'," +
                    " but any of known executables (${exeNames.joinToString()}) were not found under it"
            )
        }
    }

    /**
     * Synthesizes a Windows copy-type feed item whose application type and file name are the
     * executable's name and whose full version is the title. The install directory is the
     * executable's folder, and the channel is marked fake.
     */
    private fun makeOpenToolFeedItem(toolPath: File, version: String, build: BuildNumber, title: String): LocalFeedItem {
        val rootNode = RemoteFeedItem(
            applicationType = ApplicationType(value = toolPath.name),
            name = title,
            version = version,
            fullVersion = title,
            build = build,
            icon = exeIconProvider.getExeIcon(toolPath.toOkioPath()),
            `package` = ApplicationPackage(
                os = RemoteOs.Windows,
                packageType = ApplicationPackageType.Copy,
                jdkBuild = "",
                jdkReleaseDate = 0,
                fileName = toolPath.name,
            )
        )
        return LocalFeedItem.detectedApplication(
            rootNode, toolPath.parent, channel = LocalChannel(
                isFake = true, path = toolPath, applicationType = ApplicationType(value = toolPath.name), channelId = "chan",
                hasUpdateError = false
            ),
            currentlyOpenItem = null,
            customOpenItemName = title,
        )
    }
}
