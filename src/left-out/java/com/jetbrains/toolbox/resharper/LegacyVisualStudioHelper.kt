/*
 * Builds local feed items for a detected Visual Studio installation, optionally started with a
 * hive, and reads the hive and instance ID back out of such items. The hive is stored twice: as
 * the argument after "/RootSuffix" and inside the channel ID. That ID is the instance ID plus the
 * hive, else the hive alone, else "Default". getHive and getInstanceId undo this encoding, so any
 * change to getChannel or to the argument list must keep them in step.
 */
package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.ExeIconProvider
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.feed.ApplicationPackage
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.defaultApplicationQuality
import com.jetbrains.toolbox.feed.maxApplicationMajorVersion
import okio.Path.Companion.toOkioPath
import java.io.File

/**
 * Helpers for Visual Studio entries in legacy local feed items:
 *   - building a local feed item for a Visual Studio installation and hive
 *   - determining the instance ID, hive and channel of such items
 */
object LegacyVisualStudioHelper {

  fun makeVisualStudioFeedItem(
    devenvExePath: File,
    version: String,
    hive: String,
    instanceId: String?,
    presentableVersion: String,
    exeIconProvider: ExeIconProvider
  ): LocalFeedItem {
    // For example, hive "Exp" gives " (Exp hive)", and an empty hive gives no suffix.
    val hiveSuffix = if (hive.isEmpty()) {
      ""
    } else {
      " ($hive hive)"
    }
    // devenv gets the "/RootSuffix" pair only for a non-empty hive, which getHive depends on.
    val args = if (hive.isNotEmpty()) {
      listOf("/RootSuffix", hive)
    } else {
      emptyList()
    }
    // The item describes an installed copy with no download link and zero size. The raw version
    // string supplies the type suffix, the build number and the vendor. "Visual Studio" is
    // shortened to "VS" in the open-item name only when a hive suffix is present.
    return LocalFeedItem.detectedApplication(
      RemoteFeedItem(
        type = applicationTypeForVersion(version),
        version = presentableVersion,
        presentableVersion = presentableVersion + hiveSuffix,
        build = BuildNumber(version),
        icon = exeIconProvider.getExeIcon(devenvExePath.toOkioPath()),
        url = "https://www.visualstudio.com/",
        vendor = version,
        majorVersion = maxApplicationMajorVersion,
        quality = defaultApplicationQuality,
        `package` = ApplicationPackage(
          os = RemoteOs.Windows,
          type = ApplicationPackageType.Copy,
          downloadLink = "",
          size = 0,
          entryPointFile = "devenv.exe",
          arguments = args
        )
      ),
      devenvExePath.parent,
      channel = getChannel(hive, instanceId),
      customOpenItemName = if (hiveSuffix.isEmpty()) {
        "ReSharper in $presentableVersion"
      } else {
        "ReSharper in ${presentableVersion.replace("Visual Studio", "VS")}$hiveSuffix"
      }
    )
  }

  fun getInstanceId(feedItem: LocalFeedItem): String? {
    val hiveSuffix = getHive(feedItem)
    // For example, with hive "Exp", channel "abcExp" gives "abc", while channel "Exp" or "Default"
    // gives null.
    return if (feedItem.channel.channelId == hiveSuffix || feedItem.channel.channelId == "Default") {
      null
    } else {
      feedItem.channel.channelId.removeSuffix(hiveSuffix)
    }
  }

  fun getHive(feedItem: LocalFeedItem): String {
    val arguments = feedItem.feedItem.`package`.arguments
    val rootSuffixIdx = arguments.indexOf("/RootSuffix")
    // Uses the first "/RootSuffix" only, and the bounds check returns "" instead of failing when
    // it is the last argument.
    return if (rootSuffixIdx != -1 && rootSuffixIdx < arguments.size - 1) {
      arguments[rootSuffixIdx + 1]
    } else {
      ""
    }
  }

  /**
   * This is a prefix match, so versioned types such as "VisualStudio17" also count.
   */
  fun isVisualStudioApplicationType(applicationType: ApplicationType) =
    applicationType.value.startsWith(VS_APP_TYPE.value)

  private val VS_APP_TYPE = ApplicationType("VisualStudio")

  private fun applicationTypeForVersion(vsVersion: String): ApplicationType = ApplicationType("${VS_APP_TYPE.value}$vsVersion")

  /**
   * For example, ("Exp", "abc") gives "abcExp", ("Exp", null) gives "Exp", and ("", null) gives
   * "Default".
   */
  fun getChannel(hive: String, instanceId: String?) = LocalChannel(
    true,
    File(""),
    VS_APP_TYPE,
    instanceId?.plus(hive) ?: if (hive.isEmpty()) "Default" else hive,
    false,
  )
}
