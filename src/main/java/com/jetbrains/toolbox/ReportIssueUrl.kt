package com.jetbrains.toolbox

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * The issue tracker's "new issue" page for the program's project, with [summary] and [description] filled in where
 * given and the program's build and OS appended to the description.
 */
fun generateReportIssueUrl(summary: String? = null, description: String? = null): String {
    val details = listOfNotNull(description, "Build: ${Build.buildNumber}, ${System.getProperty("os.name")} ${System.getProperty("os.arch")}")
    val sb = StringBuilder("https://youtrack.jetbrains.com/newIssue?project=TBX")
    if (summary != null) sb.append("&summary=").append(URLEncoder.encode(summary, StandardCharsets.UTF_8))
    sb.append("&description=").append(URLEncoder.encode(details.joinToString("\n\n"), StandardCharsets.UTF_8))
    return sb.toString()
}
