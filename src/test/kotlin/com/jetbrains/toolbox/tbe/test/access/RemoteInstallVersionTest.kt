/*
 * Runs findInstallVersion against a fake remote ToolManipulationService whose getAvailableVersions
 * replays fixed reports for IU.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.AvailableVersions
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking

/** Installing an IDE on a remote host picks the offered version by name, else by quality, waiting for a report that has it. */
class RemoteInstallVersionTest {
  /**
   * Builds a version whose build number is its name plus .1; the second argument is true only for
   * quality Release.
   */
  private fun version(name: String, quality: String) =
    AvailableVersions.Version(name, quality == "Release", false, AvailableVersions.Build(BuildNumber("$name.1"), null), quality)

  /**
   * Any call other than getAvailableVersions for IU fails the test. flowOf gives each search the
   * same reports again, in order.
   */
  private fun host(vararg reports: AvailableVersions) =
    fake<ToolManipulationService> { name, args ->
      check(name == "getAvailableVersions" && args[0] == ToolId("IU")) { "unexpected call $name" }
      flowOf(*reports)
    }

  @Test
  fun `a version name wins over the quality and later reports are awaited`() = runBlocking {
    val eap = version("2025.2", "EAP")
    val release = version("2025.1", "Release")
    // Only the second report holds 2025.1, so finding it means reading past the first report.
    val host = host(AvailableVersions(listOf(eap)), AvailableVersions(listOf(eap, release)))
    assertEquals(release, findInstallVersion(host, "IU", "2025.1", "EAP"))
    assertEquals(eap, findInstallVersion(host, "IU", null, "EAP"))
    // No report holds 2024.3, so the result is null even though a Release version is offered.
    assertNull(findInstallVersion(host, "IU", "2024.3", "Release"))
  }
}
