package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.io.toSeekableByteChannel
import com.jetbrains.toolbox.gateway.MarketplaceInstance
import com.jetbrains.toolbox.gateway.MarketplacePluginUpdate
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.image.ImageManager

import java.io.IOException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withContext

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.decodeFromStream

import okio.FileSystem
import okio.Path
import okio.buffer

import org.jetbrains.zip.signer.datasource.SeekableByteChannelDataSource
import org.jetbrains.zip.signer.verifier.InvalidSignatureResult
import org.jetbrains.zip.signer.verifier.MissingSignatureResult
import org.jetbrains.zip.signer.verifier.SuccessfulVerificationResult
import org.jetbrains.zip.signer.verifier.ZipVerifier
import org.tinylog.kotlin.Logger

class MarketplacePluginFetcher(
  private val downloadManager: BasicDownloadManager,
  wellKnownPaths: WellKnownPaths,
  private val imageManager: ImageManager,
  private val fileSystem: FileSystem,
) {
  /**
   * Marketplace supports semantic versioning of the products and plugins.
   * Unlike usual numbers, they are split into three parts: major, minor, and patch.
   * All parts are combined to a single number, where major is shifted by 33 bits, minor takes 13 bits, and patch takes 20 bits.
   * This allows to compare versions using simple numeric comparison.
   */
  companion object {
    private const val VERSION_PATCH_LENGTH = 20
    private const val VERSION_MINOR_LENGTH = 13
    private const val VERSION_MAJOR_PART_MAX_VALUE = 7449
    private const val VERSION_MINOR_PART_MAX_VALUE = (1 shl VERSION_MINOR_LENGTH) - 1
    private const val VERSION_PATCH_PART_MAX_VALUE = (1 shl VERSION_PATCH_LENGTH) - 1

    fun convertSemverToLong(buildNumber: BuildNumber): Long {
      // Only exactly three components are accepted. Two-part or four-part build numbers are
      // rejected, not padded or truncated.
      if (buildNumber.components.size != 3) {
        throw IllegalArgumentException("Build number must have 3 components")
      }

      val major = buildNumber.components[0].toLong()
      if (major > VERSION_MAJOR_PART_MAX_VALUE)
        throw IllegalArgumentException("Major version must be less or equal to $VERSION_MAJOR_PART_MAX_VALUE")
      if (major < 0) throw IllegalArgumentException("Major version must be more or equal to 0")

      val minor = buildNumber.components[1].toLong()
      if (minor > VERSION_MINOR_PART_MAX_VALUE)
        throw IllegalArgumentException("Minor version must be less or equal to $VERSION_MINOR_PART_MAX_VALUE")
      if (minor < 0) throw IllegalArgumentException("Minor version must be more or equal to 0")

      val patch = buildNumber.components[2].let {
        // A SNAPSHOT patch becomes 999999. That value is below the 20-bit limit, so it passes the
        // check below and sorts after any real patch of the same major.minor up to 999999.
        if (it == "SNAPSHOT") {
          999999L
        } else {
          // Any other non-numeric component fails here with NumberFormatException, before the
          // range checks run.
          it.toLong()
        }
      }

      if (patch > VERSION_PATCH_PART_MAX_VALUE)
        throw IllegalArgumentException("Patch version must be less or equal to $VERSION_PATCH_PART_MAX_VALUE")
      if (patch < 0) throw IllegalArgumentException("Patch version must be more or equal to 0")

      // Packs the parts so that numeric order matches version order. For example, 1.2.3 gives (1
      // shl 33) + (2 shl 20) + 3 = 8592031747. The range checks above keep each part inside its
      // own bit field, so no part can carry into the next.
      return (major shl (VERSION_PATCH_LENGTH + VERSION_MINOR_LENGTH)) + (minor shl VERSION_PATCH_LENGTH) + patch
    }

    /**
     * Computed once when the companion is initialised. If either bound is out of range or has the
     * wrong shape, the class itself fails to load.
     */
    private val maximumCompatibleVersionLong = convertSemverToLong(maximumCompatibleVersion)
    private val minimumCompatibleVersionLong = convertSemverToLong(minimumCompatibleVersion)
  }

  /**
   * Unknown keys are ignored, so extra fields in Marketplace responses do not break decoding into
   * the DTOs.
   */
  val json = Json { ignoreUnknownKeys = true }
  private val pluginIconsFolder = wellKnownPaths.toolboxCacheLocation.resolve("plugin-icons")

  private val marketplaceCA = """-----BEGIN CERTIFICATE-----
MIIF3TCCA8WgAwIBAgIUU8ghmm9zFBU6jXl3hveUCGOwrr0wDQYJKoZIhvcNAQEL
BQAwdTELMAkGA1UEBhMCQ1oxDjAMBgNVBAgTBU51c2xlMQ8wDQYDVQQHEwZQcmFn
dWUxDjAMBgNVBBETBTE0MDAwMRkwFwYDVQQKExBKZXRCcmFpbnMgcy5yLm8uMRow
GAYDVQQDExFKZXRCcmFpbnMgQ0EgMjIwMDAgFw0xOTA4MzAxNjAxNDZaGA8yMjAw
MDUxMzE2MDIxNFowdTELMAkGA1UEBhMCQ1oxDjAMBgNVBAgTBU51c2xlMQ8wDQYD
VQQHEwZQcmFndWUxDjAMBgNVBBETBTE0MDAwMRkwFwYDVQQKExBKZXRCcmFpbnMg
cy5yLm8uMRowGAYDVQQDExFKZXRCcmFpbnMgQ0EgMjIwMDCCAiIwDQYJKoZIhvcN
AQEBBQADggIPADCCAgoCggIBAKsleR/zZxeLaI1RbTq8/tu6nAHAUlXutnMLfoFG
dyrn3IjH7tNtsmzydc03k9Q1JSbSqWsSVW8O/kr+AcwpB9zJB3ujViweN9tzROjt
v09gH2U+R8imPMqJtyyRJPLb8BPBHK2fxn1hhSAMxWFPhSbtoo2I8KNE6TLT1uhM
/6jBtXHZUYX4Wt2JpyHqL/5nhLtvg/8T50YIyFvZ9TLjAlOxfAv+QuplpAlEbglW
McUIgkV6Wd7vxmCum7cvvh47E8sMHZGLxDHzdmE2dvrCiMbdf3SZ2fI0jr1ZSPhw
DjTwnq2AnC0MbMPMWUjZ+nW9cfufpUV8utDKxohPIYlCroP1ymi8eBna1S/ECY2F
1VX5/RY8KZ9zQoAD07bV/gOP754zNZOKn9BQ3bIfPUG2VgpvEXGCC5dl82tCQHwu
fhH2Xn7eTUYdYDvzQoZygVlF2CqlPdo4jKibY8vDyvbeeOcuUSXFXDXuei/8ZyKk
KklMHlCCfAEiUzNXQ3aopdTVKzOeAzSWHZvGIv+REu+4AeJafL7vrccT1bF8i3mi
LZD9VQHmYLrUTR78aA/5SCHHEgNz48lGxTzbycRy7f1QJknTZGsunskRoTZkc4QD
raF3o785aV1D4KsBBFTC5bOxa1MvfmZQZDWz7zWLhA4OvIGxmKlk/sjpnUlhlnsx
CNKBAgMBAAGjYzBhMA4GA1UdDwEB/wQEAwIBBjAPBgNVHRMBAf8EBTADAQH/MB0G
A1UdDgQWBBRuXbVTVwWwNbG6vr79jqfZ9b2qJjAfBgNVHSMEGDAWgBRuXbVTVwWw
NbG6vr79jqfZ9b2qJjANBgkqhkiG9w0BAQsFAAOCAgEAR/vl7PRgGyYD8I0PUEAs
hEBjmNOoXaTIthl1to9R9DrM8e/ngNdtNMslZiA1hffwbR4XRvrl6dqHkBRnHyTF
qLuGnlbwlwR9bF4Ax51YhIyjJE5G53P37Hwwgulv2jaOesCGtr/fpAJWJ78/M/fE
g0ZwDr/mdxB9an59aLvSnyO0KT4SyCGLYQ7JObnjAB+MoaGAa/3td+Shp/BZanf5
vkRdwy9X7Gw2zTazaOmjY0z47ATyCImn18EXAz9sdcRaNn/GcYJj+bNz6q6wPJZ+
2903u/KAGZMJdNdVdHOMJgwW46qbBLc1mIL8DHYX+9lsHZbJknCsQ7gjfyj0PNVZ
BNjaiAFs91qxeguAdmr/EUHfVNehp64mDttYSekGOUUXvyDPVJFsnboHs5FPQs9j
3MmBiF8RkyaAiM7FDJsHNadlC7eV6CGYGr+FFsKaMFS4DxwSjGS6wvsIAazs7/Sf
v9LPoETXLokJEezPy4PHuKNlhbT9BPzdC5GB3HXsSNTmJQAXDRj/rBNwo5g/3F3i
Rooo5smsDev43O4Nqkdp3v4aiF+JOgGSufICRhVJZrFip3ZhM2tKD5wVBhiq/gFt
4xsgY/vJtLLg2Lg/yfYQKUnpkO5G+oaJuqw2g/zjsIEUhcOtpMuRip8wk/LbLQcX
Yntw4xiTLPA7QQVFZ9rLa0g=
-----END CERTIFICATE-----"""

  /**
   * Parsed once per instance. A malformed PEM makes the constructor throw.
   */
  val x509marketplaceCA: X509Certificate =
    CertificateFactory.getInstance("X.509").generateCertificate(marketplaceCA.byteInputStream()) as X509Certificate

  /**
   * Sends a GraphQL query to the marketplace instance and returns the response.
   * The query should be a valid GraphQL query string.
   * The query marker is sent in the QueryMarker header of the request.
   * @param marketplaceInstance The marketplace instance to which the query will be sent.
   * @param query The GraphQL query string.
   * @param queryMarker A marker sent along with the query.
   * @return The GraphQL response.
   * @throws IOException If there is an error while executing the query.
   */
  suspend fun executeGraphQlQuery(
    marketplaceInstance: MarketplaceInstance,
    query: String,
    queryMarker: String,
  ): GraphQLResponse {
    // Newlines are removed so the query fits on one log line.
    Logger.debug { "Executing GraphQL query: ${query.replace("\n", "")}" }

    val session = downloadManager.createSession()
    val (res, body) = session.post(
      url = marketplaceInstance.searchUrl,
      body = buildJsonObject {
        put("query", JsonPrimitive(query))
      },
      headers = mapOf(
        "Content-Type" to "application/json",
        "Accept" to "application/json",
        "QueryMarker" to queryMarker,
      ),
    )

    // Every result other than Downloaded, including NotModified, is reported as an IOException.
    when (res) {
      is DownloadResult.Downloaded -> try {
        Logger.debug { "GraphQL query response: ${body.decodeToString()}" }
        // Decoding failures are rethrown as IOException with the original cause, so callers only
        // need to handle IOException.
        return json.decodeFromStream(body.inputStream())
      } catch (e: Exception) {
        val message = "Unexpected error while decoding GraphQL query result: $res"
        Logger.error(e, message)
        throw IOException(message, e)
      }

      else -> {
        val message = "Unexpected error while executing GraphQL query: $res"
        Logger.error(message)
        throw IOException(message)
      }
    }
  }

  /**
   * Fetches plugins from the marketplace instance using a GraphQL query.
   * The response is filtered by xmlId to remove duplicates.
   * The icons are fetched in parallel.
   * @param coroutineScope The coroutine scope to use for parallel execution.
   * @param marketplaceInstance The marketplace instance to fetch plugins from.
   * @param offset The offset for pagination.
   * @param limit The maximum number of plugins to fetch.
   * @return The total count and the fetched plugins with their icons.
   * @throws IOException If there is an error while fetching plugins.
   */
  suspend fun fetchPlugins(
    marketplaceInstance: MarketplaceInstance,
    coroutineScope: CoroutineScope,
    offset: Int = 0,
    limit: Int = 20,
  ): MarketplacePluginsWithCount {
    val query = """
      query {
        plugins(search: {
          filters: [
            {field:"family", value:"toolbox"}
          ]
          compatibility:{
            range:{
              lte: $maximumCompatibleVersionLong
              gte: $minimumCompatibleVersionLong
            }
          }
          max: $limit
          offset:$offset
          sortBy: RELEVANCE
        }) {
          total
          plugins {
            id
            xmlId
            name
            description
            family
            icon
            compatibility {
                ranges {
                    gte
                    lte
                }
            }
            lastUpdateDate
            organization {
                url
                name
            }
            authors {
                name
                link
            }
            sourceCodeUrl
          }
        }
      }
    """.trimIndent()

    val response = executeGraphQlQuery(
      marketplaceInstance = marketplaceInstance,
      query = query,
      queryMarker = "plugins",
    )

    val plugins = try {
      // A response with no "plugins" entry throws here. The catch below reports it as an
      // IOException, like any decoding failure.
      response.data["plugins"]!!.let {
        json.decodeFromJsonElement<MarketplacePluginsWithCountDto>(
          it
        )
      }.let { filterByXmlId(it) }
    } catch (e: Exception) {
      Logger.error(e, "Failed to decode GraphQL response")
      throw IOException("Failed to decode GraphQL response", e)
    }

    // Icon failures never fail the listing. A null map makes every plugin fall back to an empty
    // image.
    val icons =
      try {
        // in case of failure to fetch icons, continue without them
        // should not stop the main functionality
        fetchIcons(
          marketplaceInstance = marketplaceInstance,
          plugins = plugins.plugins,
          coroutineScope = coroutineScope
        )
      } catch (e: Exception) {
        Logger.error(e, "Failed to fetch plugin icons")
        null
      }

    return MarketplacePluginsWithCount(
      total = plugins.total,
      plugins = plugins.plugins.map {
        // A plugin with no downloaded icon gets Image.Empty rather than being dropped.
        val icon = icons?.get(it.xmlId) ?: Image.Empty
        it.toMarketplacePlugin(icon = icon)
      },
    )
  }

  private fun filterByXmlId(marketplacePlugins: MarketplacePluginsWithCountDto): MarketplacePluginsWithCountDto {
    // Groups by xmlId to find entries the Marketplace returned more than once. When there are
    // none, the input is returned untouched, including the server's total.
    val duplicates = marketplacePlugins.plugins.groupBy { it.xmlId }.filter { it.value.size > 1 }
    if (duplicates.isEmpty()) return marketplacePlugins

    Logger.warn { "Found ${duplicates.size} duplicates in Marketplace: ${duplicates.keys}" }

    // Keeps the original order. For each repeated xmlId, only the entry with the largest id
    // survives.
    val newPlugins = marketplacePlugins.plugins.filter { plugin ->
      val duplicates = duplicates[plugin.xmlId]

      // will return all plugins that have unique xmlId and the max id value where xmlId is duplicate
      duplicates == null || duplicates.maxBy { it.id } == plugin
    }

    Logger.warn { "Result after deduplication: $newPlugins" }

    // When duplicates were removed, total becomes the number of entries kept on this page, not the
    // server's total.
    return MarketplacePluginsWithCountDto(
      total = newPlugins.size,
      plugins = newPlugins
    )
  }

  private fun filterByXmlId(marketplacePlugins: MarketplaceUpdatesWithCountDto): MarketplaceUpdatesWithCountDto {
    val duplicates = marketplacePlugins.updates.groupBy { it.xmlId }.filter { it.value.size > 1 }
    if (duplicates.isEmpty()) return marketplacePlugins

    Logger.warn { "Found ${duplicates.size} duplicates in Marketplace: ${duplicates.keys}" }

    val newPlugins = marketplacePlugins.updates.filter { plugin ->
      val duplicates = duplicates[plugin.xmlId]

      // will return all plugins that have unique xmlId and the max id value where xmlId is duplicate
      duplicates == null || duplicates.maxBy { it.id } == plugin
    }

    Logger.warn { "Result after deduplication: $newPlugins" }

    return MarketplaceUpdatesWithCountDto(
      total = newPlugins.size,
      updates = newPlugins
    )
  }

  private suspend fun fetchIcons(
    marketplaceInstance: MarketplaceInstance,
    plugins: List<MarketplacePluginDto>,
    coroutineScope: CoroutineScope
  ): Map<PluginId, Image> {
    // With no plugins, no session or supervisor scope is created.
    if (plugins.isEmpty()) {
      return emptyMap()
    }

    Logger.debug { "Fetching icons for plugins: [${plugins.joinToString { it.xmlId.id }}]" }
    // Separate supervised scope for the icon downloads, running within a download session
    val context = SupervisorJob(coroutineScope.coroutineContext[Job]) + Dispatchers.IO
    val scope = CoroutineScope(context + downloadManager.createSession())

    val icons = plugins.map { plugin ->
      scope.async {
        // Each async result may be null. filterNotNull below drops those plugins, so they end up
        // with no icon in the map.
        fetchIconForPlugin(scope, plugin, marketplaceInstance)
      }
    }.awaitAll().filterNotNull().toMap()

    // The supervisor job never completes on its own, so cancel it to release the parent job
    scope.coroutineContext[Job]!!.cancelAndJoin()

    Logger.debug { "Fetched icons for plugins: [${icons.keys}]" }
    return icons
  }

  /**
   * Fetches the icon for the given plugin using its xmlId.
   * Downloads the icon from the Marketplace server, reusing the stored etag.
   * Saves the icon to the local cache directory.
   * Converts the icon with the image manager.
   */
  internal suspend fun fetchIcon(
    marketplaceInstance: MarketplaceInstance,
    plugin: MarketplacePluginDto,
    iconTheme: IconTheme
  ): ImageId? {
    val pluginId = plugin.xmlId

    try {
      fileSystem.createDirectories(pluginIconsFolder)

      // The file name includes the theme, so each theme's icon and etag are cached separately per
      // plugin.
      val iconFile = pluginIconsFolder.resolve("$pluginId-${iconTheme.name}.svg")

      Logger.trace { "Downloading icon $iconTheme for plugin $pluginId" }

      val downloadUrl = marketplaceInstance.iconUrl + "?pluginId=${plugin.xmlId}&theme=${iconTheme.name}&family=toolbox"
      // A missing or unreadable etag file leads to a request with no etag, which forces a full
      // download.
      val etag = try {
        fileSystem.source(pluginIconsFolder.resolve("$pluginId-${iconTheme.name}.etag")).buffer().use {
          it.readUtf8()
        }
      } catch (e: IOException) {
        null
      }

      val downloadResult = downloadManager.fileDownloader.getFile(
        url = downloadUrl,
        targetFile = iconFile,
        exactSize = -1L,
        progress = ActionProgress(0, "".notr(), Progress.ProgressType.HIDDEN),
        eTag = etag,
      )

      // Only Downloaded and NotModified count as success. Every other result is thrown here and
      // turned into a null return by the outer catch.
      if (downloadResult is DownloadResult.Downloaded || downloadResult is DownloadResult.NotModified) {
        Logger.trace { "Downloaded icon $iconTheme for plugin $pluginId. is modified: ${downloadResult is DownloadResult.Downloaded}" }
      } else {
        throw IllegalArgumentException("Failed to download icon $iconTheme for plugin $pluginId: $downloadResult")
      }

      // The etag is stored only after a fresh download. On NotModified the cached svg and its etag
      // are left as they are, and the cached file is what gets converted below.
      if (downloadResult is DownloadResult.Downloaded) {
        try {
          downloadResult.eTag?.let { eTag ->
            fileSystem.sink(pluginIconsFolder.resolve("$pluginId-${iconTheme.name}.etag"), false).buffer().use {
              it.writeUtf8(eTag)
            }
          }
        } catch (e: Exception) {
          Logger.warn(e, "Failed to write icon etag $pluginId:$iconTheme")
        }
      }

      return imageManager.convert(iconFile)

    } catch (e: Exception) {
      // Failures are logged at info with only the message. The full stack trace goes to trace.
      Logger.info("Failed to download icon $iconTheme for plugin $pluginId: ${e.message}. For more info set log level to trace")
      Logger.trace(e) { "Failed to download icon $iconTheme for plugin $pluginId" }
      return null
    }
  }

  /**
   * Fetches updates for the given plugins from the marketplace instance using their xmlId.
   * @param marketplaceInstance The marketplace instance to fetch updates from.
   * @param marketplacePluginsXmlId The PluginId of the plugins to fetch updates for.
   * @return A MarketplaceUpdatesWithCountDto containing the updates and their count.
   * @throws IOException If there is an error while fetching updates.
   */
  suspend fun fetchUpdates(
    marketplaceInstance: MarketplaceInstance,
    marketplacePluginsXmlId: List<PluginId>,
  ): MarketplaceUpdatesWithCountDto {
    // Avoids sending a query with an empty xmlId value list.
    if (marketplacePluginsXmlId.isEmpty()) return MarketplaceUpdatesWithCountDto(0, emptyList())

    val query = """
      query {
        updates(search: {
          filters: [
            {field:"family", value:"toolbox"}
            {field:"xmlId", value:[${marketplacePluginsXmlId.toSet().joinToString(",") { JsonPrimitive(it.toString()).toString() }}]}
          ]
          compatibility:{
            range:{
              lte: $maximumCompatibleVersionLong
              gte: $minimumCompatibleVersionLong
            }
          }
          collapseField: PLUGIN_ID
          max: 20
        }) {
          total
          updates {
            id
            xmlId
            pluginId
            version
            compatibility {
              gte
              lte
            }
            fields
            channel
            products
            family
            cdate
            size
          }
        }
      }
    """.trimIndent()

    val response = executeGraphQlQuery(
      marketplaceInstance = marketplaceInstance,
      query = query,
      queryMarker = "updates"
    )

    val marketplaceUpdatesWithCountDto: MarketplaceUpdatesWithCountDto = try {
      // A missing "updates" entry is reported as a decoding failure in the same way.
      json.decodeFromJsonElement<MarketplaceUpdatesWithCountDto>(
        response.data["updates"]!!
      )
    } catch (e: Exception) {
      Logger.error(e, "Failed to decode GraphQL response")
      throw IOException("Failed to decode GraphQL response", e)
    }

    // Deduplication happens before the compatibility filter, so a duplicate with the larger id is
    // kept even if it later turns out to be incompatible.
    val filteredUpdates = filterByXmlId(marketplaceUpdatesWithCountDto).updates.filter { update ->
      isUpdateCompatible(update)
    }

    // The total reported is the server's, not the size of filteredUpdates.
    return MarketplaceUpdatesWithCountDto(
      total = marketplaceUpdatesWithCountDto.total,
      updates = filteredUpdates
    )
  }

  private fun isUpdateCompatible(update: MarketplacePluginUpdateDto): Boolean {
    // A missing compatibility block, or a missing bound, is only logged and treated as compatible.
    if (update.compatibility == null) {
      Logger.warn { "Compatibility is null for plugin ${update.xmlId}" }
    } else {
      val readableUpdate = "${update.xmlId}:${update.version}"
      val gte = update.compatibility.gte
      if (gte == null) {
        Logger.warn { "Plugin $readableUpdate has no gte version" }
      } else if (gte < minimumCompatibleVersionLong) {
        Logger.warn { "Plugin $readableUpdate has gte version $gte which is less than minimum compatible version $minimumCompatibleVersionLong" }
        return false
      }

      val lte = update.compatibility.lte
      if (lte == null) {
        Logger.warn { "Plugin $readableUpdate has no lte version" }
      } else if (lte > maximumCompatibleVersionLong) {
        Logger.warn { "Plugin $readableUpdate has lte version $lte which is greater than maximum compatible version $maximumCompatibleVersionLong" }
        return false
      }
    }
    return true
  }

  /**
   * Downloads the plugin zip file from the marketplace server.
   * The plugin is downloaded from the given marketplace instance and plugin update.
   * The progress bar is updated during the download process.
   */
  suspend fun downloadPlugin(
    marketplaceInstance: MarketplaceInstance,
    marketplacePluginUpdate: MarketplacePluginUpdate,
    progressBar: ActionProgress,
  ): Path {
    val pluginMoniker = "${marketplacePluginUpdate.pluginId} ${marketplacePluginUpdate.version}"
    val pluginLogMoniker =
      "${marketplacePluginUpdate.xmlId}:${marketplacePluginUpdate.version} (updateId: ${marketplacePluginUpdate.id})"

    Logger.info { "Going to download plugin: $pluginLogMoniker" }
    progressBar.update(description = trl("Downloading…"))

    val downloadUrl = marketplaceInstance.downloadUrl +
      "?pluginId=${marketplacePluginUpdate.pluginId}&updateId=${marketplacePluginUpdate.id}&family=toolbox"

    val downloadFolder = downloadManager.downloadDirectory
    val tempPluginFile =
      downloadFolder.resolve("${marketplacePluginUpdate.xmlId}-${marketplacePluginUpdate.id}-${marketplacePluginUpdate.version}.zip")
    fileSystem.createDirectories(tempPluginFile.parent!!)

    // Removes any file left from an earlier attempt. The existence check after the download relies
    // on this, because a NotModified response writes no file.
    if (fileSystem.exists(tempPluginFile)) {
      fileSystem.delete(tempPluginFile)
    }

    // getFile runs inside a fresh download session context for this single plugin.
    withContext(downloadManager.createSession()) {
      val downloadResult = downloadManager.fileDownloader.getFile(
        url = downloadUrl,
        targetFile = tempPluginFile,
        exactSize = -1L,
        progress = progressBar,
      )

      // This block only logs. Throwing is decided separately from isSuccessful below.
      when (downloadResult) {
        is DownloadResult.Downloaded -> Logger.info("Toolbox plugin $pluginLogMoniker is downloaded")
        DownloadResult.Cancelled -> Logger.warn("Toolbox plugin $pluginLogMoniker download cancelled")
        is DownloadResult.Failed -> Logger.error("Toolbox plugin $pluginLogMoniker download failed: ${downloadResult.error}")
        is DownloadResult.NotConnected -> Logger.error("Toolbox plugin $pluginLogMoniker download failed, not connected: ${downloadResult.error}")
        DownloadResult.NotModified -> Logger.info("Toolbox plugin $pluginLogMoniker not modified")
      }

      if (!downloadResult.isSuccessful) {
        // Maps each unsuccessful result to a specific exception. A 404 is reported as
        // plugin-not-found, and a Failed result without a code is reported as "unknown".
        when (downloadResult) {
          is DownloadResult.Cancelled -> throw MarketplaceExceptionFactory.createDownloadCancelledException("Plugin download was cancelled: $pluginMoniker")
          is DownloadResult.Failed ->
            if (downloadResult.code == 404) throw MarketplaceExceptionFactory.createPluginNotFoundException(
              "Plugin $pluginMoniker not found"
            )
            else {
              val code = downloadResult.code?.let { "Code $it" } ?: "unknown"
              throw MarketplaceExceptionFactory.createDownloadFailedException("Failed to download plugin $pluginMoniker. Error: $code.")
            }

          is DownloadResult.NotConnected -> throw MarketplaceExceptionFactory.createNetworkException(
            "Failed to download plugin $pluginMoniker due to network issues. Error: ${downloadResult.error}."
          )

          else -> throw MarketplaceExceptionFactory.createDownloadFailedException("Failed to download plugin $pluginMoniker")
        }
      }
    }

    // the file is missing when a NotModified response was received for the request
    if (!fileSystem.exists(tempPluginFile)) {
      Logger.warn("Downloaded plugin $pluginLogMoniker is empty")
      throw MarketplaceExceptionFactory.createDownloadFailedException("Failed to download plugin $pluginMoniker. Plugin file is empty.")
    }

    Logger.info { "Downloaded plugin: $pluginLogMoniker" }

    try {
      // The file path is returned only after the signature check passes. Any failure is logged
      // with the plugin details and rethrown unchanged.
      checkPluginSignature(progressBar, tempPluginFile, pluginMoniker, pluginLogMoniker)
      Logger.info { "Successfully downloaded and verified $pluginLogMoniker" }
      return tempPluginFile
    } catch (e: Throwable) {
      Logger.error(e, "Failed to download or verify plugin: $pluginLogMoniker")
      throw e
    }
  }

  /**
   * Verifies the signature of the downloaded plugin zip file.
   * The verification is performed using the Marketplace CA certificate.
   * If the signature is valid and made by the Marketplace CA, the plugin is considered verified.
   * If the signature is invalid or missing, an exception is thrown.
   */
  fun checkPluginSignature(
    progressBar: ActionProgress,
    pluginZipFile: Path,
    pluginMoniker: String,
    pluginLogMoniker: String,
  ) {
    Logger.debug("Verifying signature of plugin $pluginLogMoniker")
    progressBar.update(description = trl("Verifying…"))

    val pluginArchive = fileSystem.openReadOnly(pluginZipFile)
    val seekableByteChannel = pluginArchive.toSeekableByteChannel()
    // The channel is closed first, then the archive handle. Both are closed even if verification
    // throws.
    val verificationResult = pluginArchive.use {
      seekableByteChannel.use {
        ZipVerifier.verify(SeekableByteChannelDataSource(seekableByteChannel))
      }
    }

    // Missing and invalid signatures both raise the same signature exception type. Only the
    // message tells them apart.
    when (verificationResult) {
      is InvalidSignatureResult -> throw MarketplaceExceptionFactory.createSignatureException(
        "Failed to verify signature of plugin $pluginMoniker: ${verificationResult.errorMessage}"
      )

      MissingSignatureResult -> throw MarketplaceExceptionFactory.createSignatureException(
        "Failed to verify signature of plugin $pluginMoniker: missing signature"
      )

      is SuccessfulVerificationResult -> {
        // A well-formed signature is not enough. The signing chain must also involve the bundled
        // Marketplace CA, otherwise the plugin is rejected.
        val isMarketplaceSignedTheBundle = verificationResult.isSignedBy(x509marketplaceCA)
        if (!isMarketplaceSignedTheBundle) {
          Logger.error("Plugin $pluginLogMoniker is not signed by Marketplace CA")
          throw MarketplaceExceptionFactory.createSignatureException("Plugin $pluginMoniker is not signed by Marketplace CA")
        } else {
          Logger.debug("Successfully verified plugin signature of $pluginLogMoniker")
        }
      }
    }
  }
}
