/*
 * Works out the local HTTP endpoint of an IntelliJ-platform install from its channel VM options. A
 * token and a port file path are read from system properties, and the port is read from that file.
 * A missing platform, unreadable options, blank properties, a missing or non-numeric port file, or
 * an out-of-range port all yield null instead of an exception.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem
import kotlinx.datetime.Instant
import java.nio.file.Files
import java.nio.file.Path
import kotlin.text.Charsets

object IntellijAddressParserImpl : IntellijAddressParser {

  override fun parseIntelliJLocalAddress(localItem: LocalFeedItem): IntelliJLocalAddressInfo? {
    localItem.feedItem.intelliJPlatform ?: return null
    val channelVmOptions = try {
      IntelliJSettings.getChannelVmOptions(localItem)
    } catch (e: Throwable) {
      // reading VM options may fail; ignore it here
      return null
    }

    val token = channelVmOptions.getSystemProperty("toolbox.notification.token")?.takeIf { it.isNotBlank() } ?: return null
    val portFile = channelVmOptions.getSystemProperty("toolbox.notification.portFile")?.takeIf { it.isNotBlank() } ?: return null

    val portFilePath = Path.of(portFile)
    val port = try {
      Files.readString(portFilePath, Charsets.UTF_8).trim().toInt()
    } catch (e: Throwable) {
      // port file may be missing
      return null
    }
    // Only ports 100 through 65535 pass; for example, 80 or 70000 give null.
    if (port !in 100 until 65536) return null
    // The port file's modification time is reported as when the port was created.
    return IntelliJLocalAddressInfo(
      baseUrl = "http://127.0.0.1:$port",
      token = token,
      portCreatedAt = Instant.fromEpochMilliseconds(portFilePath.toFile().lastModified())
    )
  }
}
