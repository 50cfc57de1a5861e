/*
 * Builds a new-issue link for the issue tracker from an optional product code and diagnostics
 * link, then hands it to UrlHandler to open. Each input adds one query parameter when present.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import com.jetbrains.toolbox.integration.UrlHandler
import java.net.URLEncoder

class YoutrackReportService(private val urlHandler: UrlHandler) {
    private val newIssueURL = "https://issues.example/newissue"
    // Maps product codes to issue tracker project keys
    private val product2projectMapping = mapOf(
        "IC" to "IDEA",
        "IU" to "IDEA",
        "II" to "IDEA",
        "RM" to "RUBY",
        "PC" to "PY",
        "DS" to "DS",
        "WS" to "WEB",
        "PS" to "WI",
        "OC" to "OC",
        "QA" to "AQUA",
        "RR" to "RUST",
        "DB" to "DBE",
        "CL" to "CPP",
        "RD" to "RIDER",
        "GO" to "GO",
        "DL" to "DL",
        "WRS" to "WRS"
    )
    fun reportIssue(productCode: String?, diagnosticsURL: String?) {
        val url = generateReportURL(productCode, diagnosticsURL)
        urlHandler.openUrl(url)
    }

    private fun generateReportURL(productCode: String?, diagnosticsURL: String?): String {
        val params = buildList {
            // Add project parameter using the mapping
            if (productCode != null) {
                // Codes missing from the mapping add no project parameter, so "IU" gives
                // project=IDEA while an unknown code gives nothing.
                product2projectMapping[productCode]?.let { projectCode ->
                    add("project=$projectCode")
                }
            }
            if (diagnosticsURL != null) {
                // The whole description is URL-encoded, so the link's colons, slashes and angle
                // brackets stay inside one query value.
                add("description=" + URLEncoder.encode("Diagnostic data: <$diagnosticsURL>", "UTF-8"))
            }
        }
        
        return buildString {
            append(newIssueURL)
            // With no parameters, the result is the bare new-issue URL with no "?".
            if (params.isNotEmpty()) {
                append("?")
                append(params.joinToString("&"))
            }
        }
    }
}
