/*
 * Orders built-in MCP server auth entries by eid in ascending order, via compareValues.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServerAuth

class BuiltinMcpServerAuthEidComparator : Comparator<BuiltinMcpServerAuth> {
  override fun compare(a: BuiltinMcpServerAuth, b: BuiltinMcpServerAuth): Int = compareValues(a.eid, b.eid)
}
