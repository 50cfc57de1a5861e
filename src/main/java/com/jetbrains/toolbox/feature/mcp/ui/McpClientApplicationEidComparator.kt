/*
 * Orders MCP client applications by eid in ascending order, via compareValues.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplication

class McpClientApplicationEidComparator : Comparator<McpClientApplication> {
  override fun compare(a: McpClientApplication, b: McpClientApplication): Int = compareValues(a.eid, b.eid)
}
