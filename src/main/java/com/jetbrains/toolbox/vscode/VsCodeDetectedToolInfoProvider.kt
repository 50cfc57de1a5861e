/*
 * Detects VS Code-like editors in a scanned folder by reading the product.json inside the install
 * and builds product info and an icon from it. provideFor is gated by a feature toggle, picks the
 * platform's relative path to product.json and tries the scanned path plus extra subpaths from the
 * installation info providers. readVscodeProductJson parses the file twice: first a minimal stub
 * whose nameLong picks the known product, then the full format with that product's deserializer.
 * When product.json is found in a hex-named subdirectory, the launch command, the CLI and .exe
 * icons are resolved from its parent.
 */
package com.jetbrains.toolbox.vscode

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.ExeIconProvider
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.settings.AggregatedFeatureToggles
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.provider.DetectedProductInfoAndIcon
import com.jetbrains.toolbox.tools.provider.DetectedToolInfoProvider
import com.jetbrains.toolbox.vscode.paths.InstallationInfoProvider
import com.jetbrains.toolbox.vscode.paths.VsCodeLikeProductInfo
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger

internal class VsCodeDetectedToolInfoProvider(
  private val os: Os,
  private val aggregatedFeatureToggles: AggregatedFeatureToggles,
  private val fileSystem: FileSystem,
  private val imageManager: ImageManager,
  private val exeIconProvider: ExeIconProvider,
  installationInfoProviders: List<InstallationInfoProvider>
) : DetectedToolInfoProvider {
  /**
   * Keyed by tool id, and a duplicate id keeps the last provider; every product matched by
   * nameLong needs an entry here, or checkNotNull throws.
   */
  private val infoProvidersMap =
    installationInfoProviders.associateBy { it.toolId }

  private val json = Json {
    // ignoreUnknownKeys lets VscodeProductJsonStub decode just nameLong from the full
    // product.json.
    ignoreUnknownKeys = true
    isLenient = true
  }

  override suspend fun provideFor(pathToScan: Path): DetectedProductInfoAndIcon? {
    if (!aggregatedFeatureToggles.contains(VSCodeEnabled)) return null

    // On Mac product.json sits under the bundle's Contents/Resources/app; elsewhere it is under
    // resources/app.
    val vscodeInfo = if (os == Os.Mac) "Contents".toPath()
      .resolve("Resources")
      .resolve("app")
      .resolve("product.json") else "resources".toPath()
      .resolve("app")
      .resolve("product.json")

    // The scanned path comes first, so it wins over the providers' subpaths; a subpath "x" becomes
    // pathToScan/x.
    val toScan =
      listOf(pathToScan) + infoProvidersMap.values.flatMap { it.additionalSubpathsToScan }
        .map { pathToScan.resolve(it) }
    toScan.forEach { path ->
      val infoProduct =
        readVscodeProductJson(path, vscodeInfo) ?: return@forEach
      return DetectedProductInfoAndIcon(infoProduct, infoProduct.icon)
    }

    return null
  }

  suspend fun readVscodeProductJson(
    path: Path,
    vscodeInfo: Path,
    isInHexDir: Boolean = false
  ): VsCodeProductInfo? {
    if (!fileSystem.exists(path)) return null
    if (!fileSystem.exists(path.resolve(vscodeInfo))) {
      // Stops the search after one level of hex-named subdirectories.
      if (isInHexDir) return null

      // Look one level down, in subdirectories named by a hex hash
      return fileSystem.list(path)
        .filter { fileSystem.metadataOrNull(it)?.isDirectory == true }
        .filter { it.name.matches("[0-9a-fA-F]+".toRegex()) }
        .firstNotNullOfOrNull { readVscodeProductJson(it, vscodeInfo, true) }
    }
    // The stub is decoded only to choose which provider's deserializer reads the full file.
    val basicProductInfo = try {
      fileSystem.source(path.resolve(vscodeInfo)).buffer()
        .use { json.decodeFromBufferedSource<VscodeProductJsonStub>(it) }
    } catch (e: Exception) {
      Logger.warn(e, "Unable to parse $path")
      return null
    }

    val knownProduct = when (basicProductInfo.nameLong) {
      "VSCodium" -> WellKnownApplications.vsCodium
      "Windsurf" -> WellKnownApplications.windsurf
      "Visual Studio Code" -> WellKnownApplications.vsCode
      "Cursor" -> WellKnownApplications.cursor
      else -> {
        Logger.warn { "Unsupported VSCode-like product found: ${basicProductInfo.nameLong}" }
        return null
      }
    }

    val infoProvider =
      checkNotNull(infoProvidersMap[knownProduct]) { "No path provider for $knownProduct" }

    // The file is opened again because the first source was consumed and closed by use.
    val productInfo = try {
      fileSystem.source(path.resolve(vscodeInfo)).buffer()
        .use { json.decodeFromBufferedSource<VsCodeLikeProductInfo>(infoProvider.deserializer, it) }
    } catch (e: Exception) {
      Logger.warn(e) { "Unable to parse detailed product info for $knownProduct at $path" }
      return null
    }

    val iconCommand = infoProvider.icon
    // An icon path ending in ".exe" is extracted from the executable; in a hex directory it
    // resolves from the parent, while other icon paths resolve from path itself.
    val icon =
      if (iconCommand.substringAfterLast('.') == "exe") exeIconProvider.getExeIcon(
        (if (isInHexDir) path.parent!! else path).resolve(
          iconCommand
        )
      ) else imageManager.convert(path.resolve(iconCommand))

    val cliCommand = infoProvider.installedCliCommand
    val cli =
      cliCommand?.let { if (!isInHexDir) path.resolve(cliCommand) else path.parent!!.resolve(cliCommand) }
    return VsCodeProductInfo(
      product = knownProduct,
      buildNumber = BuildNumber(
        productInfo.version + (productInfo.release?.let { ".${it}" } ?: "")
      ),
      productVersion = productInfo.version.substringBeforeLast("."),
      installedLaunchCommand =
        if (!isInHexDir) path.resolve(infoProvider.installedLaunchCommand) else path.parent!!.resolve(
          infoProvider.installedLaunchCommand
        ),
      installedCliCommand = cli,
      icon = icon,
    )
  }

  @Serializable
  data class VscodeProductJsonStub(val nameLong: String)
}
