package com.jetbrains.toolbox.feature.mcp.applications

/** Finds the AI applications on this machine; the found ones stand as [McpClientApplication] entities. */
interface McpClientApplications {
  /** Looks for the applications again, e.g. after the user installed one. */
  fun scheduleDetection()
}
