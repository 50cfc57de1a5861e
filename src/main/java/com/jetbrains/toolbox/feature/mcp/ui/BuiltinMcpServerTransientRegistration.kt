/*
 * Wraps transient registration of built-in server auth as a callable object that must run inside a
 * coroutine.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServerAuth

internal class BuiltinMcpServerTransientRegistration {
  suspend operator fun invoke() {
    BuiltinMcpServerAuth.registerTransient()
  }
}
