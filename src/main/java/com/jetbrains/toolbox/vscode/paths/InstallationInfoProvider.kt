package com.jetbrains.toolbox.vscode.paths

import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Where one VS Code-like editor keeps its files: commands relative to an installation found on
 * disk ([detectedLaunchCommands]) or installed by the program ([installedLaunchCommand]), its icon,
 * and how its product.json reads.
 */
interface InstallationInfoProvider {
    val toolId: ToolId
    val deserializer: KSerializer<out VsCodeLikeProductInfo>
    val startupWmClassPrefix: String
    val installedLaunchCommand: String
    val installedCliCommand: String?

    /** Found installations start the same way as those the program installs unless an editor says otherwise. */
    val detectedLaunchCommands: List<String> get() = listOf(installedLaunchCommand)
    val detectedCliCommands: List<String> get() = listOfNotNull(installedCliCommand)
    val icon: String
    val additionalSubpathsToScan: List<String> get() = emptyList()
}

/** The version fields of an editor's product.json. */
interface VsCodeLikeProductInfo {
    val version: String
    val release: String?
}

@Serializable
data class VsCodeProductInfo(
    override val version: String,
    override val release: String? = null,
) : VsCodeLikeProductInfo

/** This editor names its own version beside the version of the editor it is based on. */
@Serializable
data class WindsurfProductInfo(
    @SerialName("version") val baseVersion: String,
    val windsurfVersion: String? = null,
    override val release: String? = null,
) : VsCodeLikeProductInfo {
    override val version: String get() = windsurfVersion ?: baseVersion
}
