/*
 * Tracks whether the user has accepted the end-user agreement by comparing the version in the
 * bundled agreement text with the last accepted version kept in Java preferences. The text is read
 * lazily from the classpath, and its first line, an HTML comment, gives the actual version.
 * Setting accepted to true saves the actual version in preferences and, on Windows, in the HKCU
 * registry. Setting it to false deletes that registry value and calls the exit callback.
 */
package com.jetbrains.toolbox

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber

import java.io.StringReader

import kotlin.system.exitProcess

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Authority that owns acceptance logic of EUA in Toolbox App.
 */
@VisibleForTesting
class EndUserAgreementManagerImpl(
  private val config: EuaConfig,
  private val javaPreferences: JavaPreferences,
  private val exitCallback: () -> Unit = { exitProcess(1) }
) : EndUserAgreementManager {

  // A missing resource yields an empty string, which makes actualVersion BuildNumber.ZERO.
  override val euaText: String by lazy {
    EndUserAgreementManagerImpl::class.java.classLoader.getResourceAsStream(config.fileName)?.use {
      String(it.readAllBytes())
    } ?: ""
  }

  private val actualVersion: BuildNumber by lazy {
    if (euaText.isEmpty()) {
      BuildNumber.ZERO
    } else {
      // The first line of the EUA text holds its version inside an HTML comment
      StringReader(euaText).use { it.buffered().readLine() }
        .replace("<!-- ", "")
        .replace(" -->", "")
        .trim()
        .let { versionString ->
          BuildNumber(versionString)
        }
    }
  }

  private val EUA_REGISTRY_PATH_RESHARPER = """SOFTWARE\JetBrains\Platform"""

  override var accepted: Boolean
    get() {
      val actualMajorVersion = actualVersion.majorVersion()
      val acceptedMajorVersion = lastAccepted.majorVersion()
      val actualIntMajorVersion = actualMajorVersion.toIntOrNull()
      val acceptedIntMajorVersion = acceptedMajorVersion.toIntOrNull()
      // Major versions are compared as integers when both parse and as strings otherwise. For
      // actual "10" and accepted "9", the integer test 10 <= 9 gives false, while a string
      // comparison would give true.
      return if (actualIntMajorVersion != null && acceptedIntMajorVersion != null) {
        actualIntMajorVersion <= acceptedIntMajorVersion
      } else {
        actualMajorVersion <= acceptedMajorVersion
      }
    }
    set(value) {
      if (!value) {
        Logger.error("Privacy Policy not accepted! Exiting immediately")
        if (Os.isWindows) {
          Win32Integration.deleteRegValue(
            Win32Registry.Hive.HKCU,
            EUA_REGISTRY_PATH_RESHARPER,
            config.registryKeyName
          )
        }
        exitCallback()
      }
      lastAccepted = actualVersion
    }

  override var lastAccepted: BuildNumber
    get() {
      // With no stored preference the value defaults to "0", so a never-accepted install reads as
      // version 0.
      val jbaEuaAccepted = javaPreferences.read(
        "privacy_policy",
        config.javaPrefsKeyName
      ) ?: "0"
      return BuildNumber(jbaEuaAccepted)
    }
    set(value) {
      Logger.info("Privacy Policy accepted, storing on local machine")
      val toStore = value.toString()
      javaPreferences.write("privacy_policy", config.javaPrefsKeyName, toStore)
      if (Os.isWindows) {
        Win32Integration.writeRegValue(
          Win32Registry.Hive.HKCU,
          EUA_REGISTRY_PATH_RESHARPER,
          config.registryKeyName,
          toStore
        )
      }
    }
}
