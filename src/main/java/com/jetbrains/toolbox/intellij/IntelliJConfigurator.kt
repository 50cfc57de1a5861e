/*
 * Fills in IntelliJ-specific metadata on a ToolInstance and edits its .vmoptions file whenever a
 * tool is refreshed, reconfigured, installed or updated. All four entry points go through the
 * private configure method. configure looks up the tool's build, derives the major version,
 * default config directories, client launch command and product code into tool extensions, then
 * edits the .vmoptions file. It finally records the parsed Xmx and IDE directories on the channel
 * extension. Enterprise settings can turn an unmanaged channel into a managed one. Every step
 * produces a new ToolInstance copy, and the class keeps no mutable state of its own.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.SystemInfoProvider
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsEditor
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsFileLocationSideEffect
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.computeDefaultXmxForIntelliJ
import com.jetbrains.toolbox.intellij.vmoptions.getIDEDirectories
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.paths.ExpandablePath
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.model.ApplicationMajorVersion
import com.jetbrains.toolbox.tools.model.ClientToolExtension
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.SideEffect
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildInfoOrNull
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull

import org.tinylog.kotlin.Logger

/**
 * Implements the install, reconfigure, refresh and update configurator contracts; the
 * collaborators are only queried, and the enterprise modifier is the only one used to build a
 * changed channel.
 */
class IntelliJConfigurator(
  private val availableTools: AvailableToolsFacade,
  private val vmOptionsManager: VmOptionsManager,
  private val systemInfoProvider: SystemInfoProvider,
  private val executablePathProvider: ExecutablePathProvider,
  private val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
  private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
) : ToolInstallConfigurator, ToolReconfigurator, ToolRefreshHandler, ToolUpdateConfigurator {
  override val priority: ToolConfigurator.Priority
    get() = ToolConfigurator.Priority.HIGH

  override val isSilent: Boolean
    get() = false

  /**
   * Declares VmOptionsFileLocationSideEffect as the side effect this configurator runs after, so
   * the .vmoptions location this class reads should already be settled.
   */
  override val runAfter: List<SideEffect>
    get() = listOf(VmOptionsFileLocationSideEffect)

  override suspend fun onRefresh(
    toolInstance: ToolInstance
  ): ToolInstance {
    return configure(toolInstance)
  }

  override suspend fun reconfigure(
    toolInstance: ToolInstance
  ): ToolInstance {
    return configure(toolInstance)
  }

  override suspend fun configureAfterInstall(
    toolInstance: ToolInstance
  ): ToolInstance {
    return configure(toolInstance)
  }

  /**
   * Only the update path can reset the port file: if the old instance used one .vmoptions path and
   * the new one another, the notification token and port-file properties are removed from the new
   * file.
   */
  override suspend fun configureAfterUpdate(
    toolInstance: ToolInstance,
    previousToolInstance: ToolInstance
  ): ToolInstance {
    val vmOptionsPathDidChange = toolInstance.vmoptionsPath != previousToolInstance.vmoptionsPath

    return configure(toolInstance, shouldResetPortFile = vmOptionsPathDidChange)
  }

  /**
   * Each stage reassigns toolInstance with a modified copy, so later stages see earlier results;
   * initialToolInstance is still used for the build query and the launch command.
   */
  private suspend fun configure(
    initialToolInstance: ToolInstance,
    shouldResetPortFile: Boolean = false,
  ): ToolInstance {
    val toolBuild = availableTools.builds.queryBuildOrNull(
      BuildPredicate.specific(
        initialToolInstance.tool.toolId,
        initialToolInstance.tool.buildNumber,
        initialToolInstance.tool.versionName,
      )
    )
    // A missing build is only logged here; the elvis return on the next statement then hands back
    // the input unchanged.
    if (toolBuild == null) {
      Logger.warn {
        "Could not find build for ${initialToolInstance.tool.toolId}" +
          " with build number ${initialToolInstance.tool.buildNumber}" +
          " and version ${initialToolInstance.tool.versionName}" +
          " while trying to configure ${displayNameWithVersion(initialToolInstance.channel, initialToolInstance.tool)}"
      }
    }

    // Without IntelliJ properties on the build, nothing is changed at all: no extensions and no
    // .vmoptions edit.
    val intellijToolchainProperties = toolBuild?.tool?.intelliJProperties ?: return initialToolInstance

    var toolInstance: ToolInstance = initialToolInstance
    // An already stored major version wins; otherwise it is derived from the build number, and a
    // null result leaves the tool untouched.
    val majorVersion = detectMajorVersion(toolInstance)
    if (majorVersion != null) {
      toolInstance = toolInstance.copy(
        tool = toolInstance.tool.copy(majorVersion = majorVersion)
      )
    }

    // Runs after the major-version copy on purpose, because the guessing fallback reads
    // toolInstance.tool.majorVersion and would return null without it.
    val defaultConfigDirectories = detectDefaultConfigDirectories(toolInstance)

    val productCode = intellijToolchainProperties.productCode

    val embeddedClient = toolBuild.build.embeddedClient
    val launchCommand = initialToolInstance.launchCommand

    // An existing ClientToolExtension keeps its saved command, falling back to the embedded
    // client's command and then the instance launch command; otherwise a new one is appended. The
    // lambda never returns null, so mapNotNull drops nothing.
    if (embeddedClient != null) {
      val clientLaunchCommand = embeddedClient.command ?: launchCommand
      toolInstance = toolInstance.copy(
        tool = toolInstance.tool.copy(
          extensions = if (toolInstance.tool.extensions.any { it is ClientToolExtension }) {
            toolInstance.tool.extensions.mapNotNull { toolExtension ->
              when (toolExtension) {
                is ClientToolExtension -> {
                  ClientToolExtension(
                    clientLaunchCommand = toolExtension.clientLaunchCommand
                    // retain previously saved value
                      ?: embeddedClient.command
                      ?: launchCommand
                  )
                }

                else -> toolExtension
              }
            }
          } else {
            toolInstance.tool.extensions + ClientToolExtension(clientLaunchCommand)
          }
        )
      )
    }

    // An existing IntelliJToolExtension keeps previously saved directories; defaultXmx is an empty
    // placeholder until the final copy writes the computed default.
    if (defaultConfigDirectories != null) {
      toolInstance = toolInstance.copy(
        tool = toolInstance.tool.copy(
          extensions = if (toolInstance.tool.extensions.any { it is IntelliJToolExtension }) {
            toolInstance.tool.extensions.mapNotNull { toolExtension ->
              when (toolExtension) {
                is IntelliJToolExtension -> {
                  IntelliJToolExtension(
                    defaultConfigDirectories = toolExtension.defaultConfigDirectories
                      // retain previously saved value
                      ?: defaultConfigDirectories,
                    defaultXmx = toolExtension.defaultXmx ?: "",
                  )
                }

                else -> toolExtension
              }
            }
          } else {
            toolInstance.tool.extensions + IntelliJToolExtension(defaultConfigDirectories, "")
          }
        )
      )
    }

    // Unlike the directories, the product code is overwritten from the build's properties on every
    // run. This stage comes after the directory stage, which rebuilds the extension without
    // passing a product code.
    if (productCode != null) {
      toolInstance = toolInstance.copy(
        tool = toolInstance.tool.copy(
          extensions = if (toolInstance.tool.extensions.any { it is IntelliJToolExtension }) {
            toolInstance.tool.extensions.mapNotNull { toolExtension ->
              when (toolExtension) {
                is IntelliJToolExtension -> {
                  IntelliJToolExtension(
                    defaultConfigDirectories = toolExtension.defaultConfigDirectories,
                    defaultXmx = toolExtension.defaultXmx ?: "",
                    productCode = productCode,
                  )
                }

                else -> toolExtension
              }
            }
          } else {
            toolInstance.tool.extensions + IntelliJToolExtension(null, "", productCode)
          }
        )
      )
    }

    // With no .vmoptions path, the tool-extension changes made so far are returned, but the file
    // is not edited, no channel extension is written and the enterprise check is skipped.
    val vmoptionsPath = toolInstance.vmoptionsPath
    if (vmoptionsPath == null) {
      Logger.error(".vmoptions file path is null for $toolInstance")
      return toolInstance
    }

    // The same memory-based Xmx is used as the validation rule, as the lower bound in ensureXmx
    // and as the tool extension's defaultXmx.
    val defaultXmx = VmOption.createXmxOption(
      value = computeDefaultXmxForIntelliJ(systemInfoProvider.getTotalMemory()),
    )
    val vmOptions = vmOptionsManager.edit(
      path = vmoptionsPath,
      rules = VmOptionsManager.ValidationRules(defaultXmx),
    ) {
      ensureXmx(defaultXmx)
      setSystemProperty(
        name = "ide.managed.by.toolbox",
        value = executablePathProvider.getAbsolutePath(),
      )
      // Dropping both properties means any notification endpoint recorded for the old .vmoptions
      // location is no longer present in the new file.
      if (shouldResetPortFile) {
        // the .vmoptions path changed, so the notification token and port file are dropped
        removeSystemProperty(name = "toolbox.notification.token")
        removeSystemProperty(name = "toolbox.notification.portFile")
      }
    }

    // Read from the edited options, so it already reflects the raise done by ensureXmx.
    val parsedXmx = vmOptions.xmx
    val ideDirectories = vmOptions.getIDEDirectories()

    // Missing settings or a missing flag count as not allowed, so the default is to force channels
    // managed.
    val allowUnmanagedInstallation = enterpriseToolboxSettingsProvider
      .settings.value
      ?.allowUnmanagedIdeInstallation?.value ?: false

    if (!allowUnmanagedInstallation) {
      // Only channels whose enterprise extension explicitly says isUnmanaged == true are
      // converted; a null extension counts as managed.
      val unmanagedChannel = enterpriseChannelExtensionModifier.enterprise(toolInstance.channel)?.isUnmanaged == true
      if (unmanagedChannel) {
        val toolName = displayNameWithVersion(toolInstance.channel, toolInstance.tool)

        Logger.info("Unmanaged IDE installation is not allowed, $toolName will become managed")

        // unmanaged installation is not allowed, so the channel is marked as managed
        toolInstance = toolInstance.copy(
          channel = enterpriseChannelExtensionModifier.withModifiedExtension(toolInstance.channel) {
            it.copyCustomized(
              isUnmanaged = false,
            )
          },
        )
      }
    }

    // The unmanaged check inside reads the channel as possibly rewritten above, so a channel just
    // forced managed gets the freshly parsed directories instead of its customized ones.
    return toolInstance.copy(
      channel = toolInstance.channel.copy(
        extensions = if (toolInstance.channel.extensions.any { it is IntelliJChannelExtension }) {
          toolInstance.channel.extensions.map { toolExtension ->
            when (toolExtension) {
              is IntelliJChannelExtension -> {
                toolExtension.copy(
                  xmx = parsedXmx?.value,
                  // unmanaged channels keep customized IDE directories
                  ideDirectories = if (enterpriseChannelExtensionModifier.enterprise(toolInstance.channel)?.isUnmanaged == true) {
                    // For unmanaged channels, customized directories survive; non-customized or
                    // absent ones are replaced by those parsed from the .vmoptions file.
                    if (toolExtension.ideDirectories?.isCustomized == true) {
                      toolExtension.ideDirectories
                    } else {
                      ideDirectories
                    }
                  } else {
                    ideDirectories
                  },
                )
              }

              else -> toolExtension
            }
          }
        } else {
          toolInstance.channel.extensions + IntelliJChannelExtension(
            xmx = parsedXmx?.value,
            ideDirectories = ideDirectories,
          )
        }
      ),
      tool = toolInstance.tool.copy(
        extensions = if (toolInstance.tool.extensions.any { it is IntelliJToolExtension }) {
          toolInstance.tool.extensions.mapNotNull { toolExtension ->
            when (toolExtension) {
              is IntelliJToolExtension -> {
                IntelliJToolExtension(
                  defaultConfigDirectories = toolExtension.defaultConfigDirectories,
                  defaultXmx = defaultXmx.value,
                  productCode = toolExtension.productCode,
                )
              }

              else -> toolExtension
            }
          }
        } else {
          toolInstance.tool.extensions + IntelliJToolExtension(null, defaultXmx.value, null)
        }
      )
    )
  }

  /**
   * Returns the stored major version when present, otherwise the value derived from the build
   * number.
   */
  private fun detectMajorVersion(toolInstance: ToolInstance): ApplicationMajorVersion? {
    return toolInstance.tool.majorVersion ?: detectMajorVersion(toolInstance.tool.buildNumber)
  }

  /**
   * Example: build 231.8109 has first component "231" of length 3, giving name "20" + 23 + "." + 1
   * = "2023.1" and order 231000. A first component of any other length, or a non-numeric one,
   * yields null.
   */
  private fun detectMajorVersion(build: BuildNumber): ApplicationMajorVersion? {
    val firstBuildComponent = build.components.firstOrNull()
    if (firstBuildComponent != null && firstBuildComponent.length == 3) {
      val firstComponentAsInt = try {
        firstBuildComponent.toInt()
      } catch (e: NumberFormatException) {
        return null
      }

      return ApplicationMajorVersion(
        name = "20${firstComponentAsInt / 10}.${firstComponentAsInt % 10}",
        order = firstComponentAsInt * 1000,
      )
    }

    return null
  }

  /**
   * Prefers directories published for this exact build; otherwise guesses them from the latest
   * stable build by swapping major-version strings inside its paths.
   */
  private suspend fun detectDefaultConfigDirectories(toolInstance: ToolInstance): IDEDirectories? {
    val toolId = toolInstance.tool.toolId
    val buildNumber = toolInstance.tool.buildNumber

    val build = availableTools.builds.queryBuildInfoOrNull(
      BuildPredicate.specific(
        toolId,
        buildNumber,
      )
    )
    val defaultConfigDirectories = build?.intelliJProperties?.defaultConfigDirectories
    if (defaultConfigDirectories != null) {
      return defaultConfigDirectories
    }

    val majorVersion = toolInstance.tool.majorVersion
    val ourMajorVersion = majorVersion ?: return null

    val ourToolMajorVersion = ourMajorVersion.resolveVersionName(
      toolId = toolId,
      buildNumber = toolInstance.tool.buildNumber,
    )
    if (ourToolMajorVersion == null) {
      return null
    }

    // Builds below 201 never get guessed directories.
    if (buildNumber < BuildNumber("201")) {
      return null
    }

    if (toolId == WellKnownApplications.jetBrainsClient) {
      // JetBrains Client doesn't have a default config directory
      return null
    }

    // replaceFirstOrFail throws IllegalStateException through check, so any single path that lacks
    // the reference version aborts the whole guess with null.
    try {
      Logger.debug("Trying to guess config directories for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")

      val referenceToolBuild = availableTools.builds.queryBuildOrNull(
        BuildPredicate.latestStable(toolId)
      )
      if (referenceToolBuild == null) {
        return null
      }

      Logger.debug("Using ${referenceToolBuild.getDisplayName()} as reference for guessing config directories")

      val referenceToolConfigDirectories = referenceToolBuild.build.intelliJProperties?.defaultConfigDirectories
      if (referenceToolConfigDirectories == null) {
        return null
      }

      // The reference build's own version name is the substring searched for in its directory
      // paths.
      val referenceToolMajorVersion = referenceToolBuild.version.majorVersion.resolveVersionName(
        toolId = toolId,
        buildNumber = referenceToolBuild.build.id,
      )
      if (referenceToolMajorVersion == null) {
        return null
      }

      Logger.debug("Using $ourToolMajorVersion as major version of ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")

      // Example: a reference config path containing "2023.3" with our version "2023.1" gets its
      // first "2023.3" replaced by "2023.1"; null paths stay null.
      return referenceToolConfigDirectories.copy(
        system = referenceToolConfigDirectories.system?.replaceFirstOrFail(
          oldValue = referenceToolMajorVersion,
          newValue = ourToolMajorVersion,
        ),
        config = referenceToolConfigDirectories.config?.replaceFirstOrFail(
          oldValue = referenceToolMajorVersion,
          newValue = ourToolMajorVersion,
        ),
        logs = referenceToolConfigDirectories.logs?.replaceFirstOrFail(
          oldValue = referenceToolMajorVersion,
          newValue = ourToolMajorVersion,
        ),
        plugins = referenceToolConfigDirectories.plugins?.replaceFirstOrFail(
          oldValue = referenceToolMajorVersion,
          newValue = ourToolMajorVersion,
        ),
      )
    } catch (e: IllegalStateException) {
      Logger.warn(e, "Config directory guess failed")

      return null
    }
  }

  /**
   * For Android Studio the name is always rederived from the given build number instead of the
   * receiver's name, and may be null if that build number does not fit the three-digit pattern.
   */
  private fun ApplicationMajorVersion.resolveVersionName(
    toolId: ToolId,
    buildNumber: BuildNumber,
  ): String? {
    if (toolId == WellKnownApplications.androidStudio) {
      return detectMajorVersion(buildNumber)?.name
    }

    return name
  }

  /**
   * Raises Xmx only when it is absent or below the default; a larger value already in the file is
   * kept.
   */
  private fun VmOptionsEditor.ensureXmx(defaultXmx: VmOption.Xmx): VmOption.Xmx {
    val xmx = this.xmx
    if (xmx == null || xmx < defaultXmx) {
      applyVmOption(defaultXmx)
      return defaultXmx
    }

    return xmx
  }

  companion object {
    /**
     * Replaces only the first occurrence; when oldValue is absent, check throws
     * IllegalStateException naming both strings.
     */
    internal fun ExpandablePath.replaceFirstOrFail(oldValue: String, newValue: String): ExpandablePath {
      check(value.contains(oldValue)) {
        "Path substitution is impossible. " +
          "'$value' doesn't contain substring '$oldValue'"
      }

      return ExpandablePath(value.replaceFirst(oldValue, newValue))
    }
  }
}
