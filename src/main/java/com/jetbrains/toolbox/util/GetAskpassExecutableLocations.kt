/*
 * Builds the list of directories searched for the askpass executable, in order: the application
 * executable's directory first, then, when test lookup is allowed, build directories resolved
 * under the checkout root.
 */
package com.jetbrains.toolbox.util

import com.jetbrains.toolbox.TestUtil
import com.jetbrains.toolbox.integration.OSIntegrationManager

import okio.Path
import okio.Path.Companion.toOkioPath

fun getAskpassExecutableLocations(osIntegrationManager: OSIntegrationManager): List<Path> {
  val res = mutableListOf<Path>()
  // okio gives a null parent for a root path, so nothing is added in that case.
  osIntegrationManager.applicationExecutable.parent?.let { res.add(it) }
  if (TestUtil.isLookupAllowed()) {
    // Each directory that fails to resolve is skipped, so the list can hold from zero to four
    // entries.
    val inAppBinDir = TestUtil.resolveFromCheckoutRootOrNull("build/bin")?.toOkioPath()
    val inNativeBinDir = TestUtil.resolveFromCheckoutRootOrNull("native/build/askpass")?.toOkioPath()
    val inAppTestDir = TestUtil.resolveFromCheckoutRootOrNull("build/test")?.toOkioPath()
    inAppBinDir?.let { res.add(it) }
    inNativeBinDir?.let { res.add(it) }
    inAppTestDir?.let { res.add(it) }
  }
  return res
}
