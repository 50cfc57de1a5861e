/*
 * Builds the four system properties set on an enterprise-managed tool: the app type derived from
 * the tool, the config path, the platform update property with a fixed value, and the absolute
 * path from the executable path provider. The change calculator checks each of these against the
 * tool's VM options file and reports any that are not already there.
 */
package com.jetbrains.toolbox.enterprise.vmoptions

import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.enterprise.rd.EnterpriseAppTypeProvider
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class EnterprisePredefinedVmOptionsProvider(
  private val executablePathProvider: ExecutablePathProvider,
  private val enterpriseAppTypeProvider: EnterpriseAppTypeProvider,
) {
  /**
   * Values are recomputed on each call, so a different configPath or app type is reflected at
   * once.
   */
  fun getPredefinedSystemVmOptions(toolInstance: ToolInstance, configPath: Path): List<VmOption.System> {
    return listOf(
      VmOption.createSystemOption(APP_TYPE_OPTION_NAME, enterpriseAppTypeProvider.provideAppTypeFromExtension(toolInstance).value),
      VmOption.createSystemOption(TRUST_OPTION_NAME, configPath.toString()),
      VmOption.createSystemOption(NO_PLATFORM_UPDATE_OPTION_NAME, NO_PLATFORM_UPDATE_OPTION_VALUE),
      VmOption.createSystemOption(AUTH_OPTION_NAME, executablePathProvider.getAbsolutePath()),
    )
  }

  /**
   * The same four names as above, without values; a new list is built on each access.
   */
  val predefinedSystemVmOptionsNames: List<String>
    get() = listOf(
      TRUST_OPTION_NAME, AUTH_OPTION_NAME, APP_TYPE_OPTION_NAME, NO_PLATFORM_UPDATE_OPTION_NAME,
    )

  private companion object {
    const val TRUST_OPTION_NAME = "jetbrains.tbe.trust"
    const val AUTH_OPTION_NAME = "jetbrains.tbe.auth"
    private const val APP_TYPE_OPTION_NAME = "jetbrains.tbe.appType"
    private const val NO_PLATFORM_UPDATE_OPTION_NAME = "ide.no.platform.update"
    private const val NO_PLATFORM_UPDATE_OPTION_VALUE = "IDE-Services"
  }
}
