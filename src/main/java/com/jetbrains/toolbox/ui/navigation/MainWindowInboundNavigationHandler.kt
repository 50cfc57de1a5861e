package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.navigation.InboundNavigationHandler
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.ui.window.MainWindowManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * [InboundNavigationHandler] that switches the main-window screen
 * in response to an inbound URL path.
 *
 *   tools                              -> main screen
 *   recents                            -> recents screen
 *   jba                                -> "jba-screen" Rhizome-backed screen
 *   whats-new                          -> what's new screen
 *   plugins                            -> gateway plugins screen
 *   learn                              -> "learn" Rhizome-backed screen
 *   providers/<providerId>             -> one provider's UI
 *   settings                           -> settings tab
 *   settings?highlight=shell-scripts   -> settings tab, highlight the named field
 *   help                               -> settings About tab
 *   help?highlight=help                -> About tab, highlight the named field
 *
 * On a highlight param the handler requests the highlight from the
 * main window's highlight controller before showing the screen.
 */
class MainWindowInboundNavigationHandler(
    private val mainWindow: MainWindowManager,
    private val scope: CoroutineScope,
) : InboundNavigationHandler {

    /**
     * highlight is null when the query has no highlight or names an unknown slug.
     */
    private data class Parsed(val screen: Screen, val highlight: FormFields? = null)

    override fun handle(url: String): Boolean {
        /**
         * Unrecognised URLs return false without requesting any highlight.
         */
        val parsed = parse(url) ?: return false

        // Request the highlight before showing the screen.
        parsed.highlight?.let { target ->
            mainWindow.highlightController.request(target)
        }

        /**
         * This returns true as soon as the URL parses, so true means recognised, not already
         * shown.
         */
        scope.launch { mainWindow.showMainWindow(parsed.screen) }
        return true
    }

    private fun parse(url: String): Parsed? {
        // Everything before the first '?' is the path and must match exactly, so "settings/" or
        // "Tools" is rejected; the rest is the query.
        val schemeEnd = url.indexOf('?')
        val path = if (schemeEnd < 0) url else url.substring(0, schemeEnd)
        val query = if (schemeEnd < 0) emptyMap()
        else url.substring(schemeEnd + 1).parseQuery()
        return when {
            path == "tools" -> Parsed(Screen.Main)
            path == "recents" -> Parsed(Screen.Recents)
            path == "jba" -> Parsed(Screen.RhizomeBacked("jba-screen"))
            path == "whats-new" -> Parsed(Screen.WhatsNewInApp)
            path == "plugins" -> Parsed(Screen.GatewayPlugins)
            path == "learn" -> Parsed(Screen.RhizomeBacked("learn"))
            // Only settings and help read the query; other paths ignore it.
            path == "settings" -> Parsed(
                screen = Screen.Settings(SettingsTabs.Settings),
                highlight = query["highlight"]?.let(FORM_FIELD_BY_SLUG::get),
            )
            // `help` opens the About tab of the Settings view.
            path == "help" -> Parsed(
                screen = Screen.Settings(SettingsTabs.About),
                highlight = query["highlight"]?.let(FORM_FIELD_BY_SLUG::get),
            )
            // Only the prefix is removed, so "providers/a/b" yields the id "a/b"; a blank id such
            // as "providers/" yields null and handle returns false.
            path.startsWith("providers/") -> path
                .removePrefix("providers/")
                .takeIf { it.isNotBlank() }
                ?.let { Parsed(Screen.GatewayProvider(DevEnvironmentProviderId(it))) }
            else -> null
        }
    }

    /**
     * Minimal `key=value&key2=value2` parser without URL decoding.
     * Empty segments are skipped; a segment without `=` maps to an
     * empty value.
     */
    private fun String.parseQuery(): Map<String, String> {
        if (isEmpty()) return emptyMap()
        return split('&')
            .asSequence()
            .filter { it.isNotEmpty() }
            .associate { segment ->
                val eq = segment.indexOf('=')
                // This splits at the first '=', so "a=b=c" gives a -> "b=c". For a repeated key,
                // associate keeps the last value.
                if (eq < 0) segment to "" else segment.substring(0, eq) to segment.substring(eq + 1)
            }
    }
}

// `?highlight=<slug>` → [FormFields] mappings; unknown slugs resolve to
// `null` and the destination opens without a highlight.
private val FORM_FIELD_BY_SLUG: Map<String, FormFields> = mapOf(
    "account" to FormFields.Account,
    "help" to FormFields.Help,
    "proxy" to FormFields.Proxy,
    "shell-scripts" to FormFields.ShellScripts,
    "troubleshooting" to FormFields.Troubleshooting,
    "troubleshoot-login" to FormFields.TroubleshootLogin,
)
