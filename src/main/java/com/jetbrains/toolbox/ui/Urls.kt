/*
 * Holds the report-issue URL, computed once by generateReportIssueUrl.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.generateReportIssueUrl

val REPORT_ISSUE_URL = generateReportIssueUrl()
