package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.mcp.server.BuiltInMcpServerState
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServerAuth

@Composable
private fun RowScope.errorText(state: BuiltInMcpServerState) {
  // Callers must pass an Error state; any other state makes this cast throw ClassCastException.
  Text((state as BuiltInMcpServerState.Error).exceptionMessage)
}

/**
 * Removes every BuiltinMcpServerAuth; callable only within a ChangeScope.
 */
private fun ChangeScope.clearBuiltinAuths() {
  BuiltinMcpServerAuth.all().forEach { deleteBuiltinAuth(it) }
}

private fun ChangeScope.deleteBuiltinAuth(auth: BuiltinMcpServerAuth) {
  delete(auth)
}
