package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthRequest
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.settings.GraphicsApi
import okio.Path
import okio.Path.Companion.toPath

/**
 * Flags are re-read from arguments on each access, except commandOrigin and type, which are
 * computed once, lazily.
 */
class CommandLine(override val arguments: Array<String>) : ApplicationStartInfo {

    companion object {}
    /**
     * Check if the `--trace` argument is passed to Toolbox.
     *
     * @return true if the `--trace` argument is found, otherwise false.
     */
    override val isTrace
        get() =
            "--trace" in arguments

    /**
     * Whether the application is currently in debug mode.
     * Includes both trace and debug mode.
     */
    val isDebug
        get() =
            isTrace || "--debug" in arguments

    /**
     * The application was started with minimize flag
     * or with an enterprise auth request.
     */
    val isMinimize
        get() =
            "--minimize" in arguments || enterpriseAuthRequest != null

    /**
     * The update has failed.
     */
    val isUpdateFailed
        get() =
            "--update-failed" in arguments

    /**
     * If set to true, forces the auto start shortcuts to be recreated.
     */
    val isForceAutostartIntegration
        get() =
            "--force-autostart-integration" in arguments

    /**
     * Indicates whether Toolbox is in uninstall mode.
     *
     * @return true if uninstall mode is activated
     */
    val isUninstallMode
        get() =
            "--uninstall" in arguments

    /**
     * Indicates whether Toolbox is in install mode.
     *
     * @return true if install mode is activated
     */
    val isInstallMode
        get() =
            "--install" in arguments

    /**
     * Whether the application is requested to integrate into the system
     * (create desktop shortcuts and such).
     */
    val isIntegrateIntoSystem
        get() =
            "--integrate-into-system" in arguments

    val isSelfCheck
        get() =
            "--self-check" in arguments

    /**
     * Tells if the Get Started experience was completed.
     *
     * @return true value if the `--onboarding-finished` argument is passed
     */
    val isOnboardingFinished
        get() =
            "--onboarding-finished" in arguments

    /**
     * Whether settings should be copied to the dev instance.
     *
     * @return true if setting should be copied
     */
    val copySettingsToDev
        get() =
            "--copy-settings-to-dev" in arguments

    val isStatisticsAllowed
        get() =
            "--statistics-allowed" in arguments

    val disableStdioLogging
        get() =
            "--disable-stdio-logging" in arguments

    /**
     * A blank value such as "--install-target=" yields null rather than an empty path.
     */
    val installTarget: Path?
        get() = getArgumentValue("--install-target")?.nullIfBlank?.toPath()

    val installSource: Path?
        get() = getArgumentValue("--install-source")?.nullIfBlank?.toPath()

    /**
     * Defaults to 0 when the flag or its value is absent.
     */
    val waitForPid
        get() = getArgumentValue("--wait-for-pid") { it?.toLong() } ?: 0L

    val installCommand: String?
        get() = getArgumentValue("--install-command")

    val euaVersionAccepted
        get() = getArgumentValue("--eua-version-accepted") { it?.let { BuildNumber(it) } ?: BuildNumber("0") }

    /**
     * toBoolean gives true only for "true" in any case and false for other text; an absent flag
     * gives null.
     */
    val autoUpdate
        get() = getArgumentValue("--auto-update") { it?.toBoolean() }

    val ideDaemonPid
        get() = getArgumentValue("--daemon-for-ide") { it?.toLong() }

    val offlineMode
        get() = "--offline-mode" in arguments

    val commandOrigin: ApplicationStartType? by lazy {
        getArgumentValue("--command-origin")?.let { parseApplicationStartType(it) }
    }

    override val type by lazy {
        detectApplicationType()
    }

    val installType: ApplicationStartType?
        get() = getArgumentValue("--install-type")?.nullIfBlank?.let { parseApplicationStartType(it) }

    private fun detectApplicationType(): ApplicationStartType {
        // Only an AGENT origin is honoured; any other origin, UNKNOWN, or no flag at all gives
        // APP.
        if (commandOrigin == ApplicationStartType.AGENT) {
            return commandOrigin!!
        }
        return ApplicationStartType.APP
    }

    // Safely parse ApplicationStartType from string
    private fun parseApplicationStartType(value: String): ApplicationStartType {
        return try {
            // valueOf needs the exact, case-sensitive constant name; anything else maps to UNKNOWN
            // instead of throwing.
            ApplicationStartType.valueOf(value)
        } catch (e: Exception) {
            ApplicationStartType.UNKNOWN
        }
    }

    val enterpriseAuthRequest
        get(): EnterpriseIntelliJAuthRequest? {
            // All three values are required. If any is missing the request is null, which also
            // leaves isMinimize false unless --minimize is given.
            val token = getArgumentValue("--enterprise-auth-token") ?: return null
            val callbackUrl = getArgumentValue("--enterprise-auth-callback") ?: return null
            val callbackToken = getArgumentValue("--enterprise-auth-callback-token") ?: return null
            val requireNew = "--enterprise-require-new-token" in arguments
            return EnterpriseIntelliJAuthRequest(token, callbackUrl, callbackToken, requireNew)
        }

    val gateway
        get() = "--enable-gateway" in arguments

    /**
     * A command for the background only (an IDE that keeps the app alive, an enterprise sign-in
     * request): it opens no window.
     */
    fun isHeadless() = ideDaemonPid != null || enterpriseAuthRequest != null

    val graphicsApi
        get() = getArgumentValue("--graphics-api") { value ->
            val res = GraphicsApi.AVAILABLE.firstOrNull { it.name.equals(value, true) }
            // Matching is case-insensitive. An unknown value is reported on stdout and yields
            // null; an absent flag yields null silently.
            if (value != null && res == null) {
                println("Ignoring invalid --graphics-api value: $value")
                println("Valid values are:")
                GraphicsApi.AVAILABLE.forEach {
                    println("  ${it.name}")
                }
            }
            res
        }

    private fun getArgumentValue(key: String): String? = getArgumentValue(key) { it }

    // Supports both "--key value" and "--key=value" forms
    private fun <T> getArgumentValue(key: String, convert: (String?) -> T?): T? {
        // Only the first matching argument is used.
        arguments.forEachIndexed { idx, value ->
            if (value == key) {
                // A key given as the last argument has no value and yields null; otherwise the
                // next argument is taken as-is.
                return if (idx >= arguments.lastIndex) null else convert(arguments[idx + 1])
            } else if (value.startsWith(key)) {
                // limit = 2 keeps later '=' characters in the value, so "--install-command=a=b"
                // gives "a=b".
                value.split('=', limit = 2).let {
                    // Requiring an exact key before '=' stops a longer flag with the same prefix,
                    // such as "--install-targets=x", from matching "--install-target".
                    if (it.size >= 2 && it[0] == key) {
                        return convert(it[1])
                    }
                }
            }
        }

        return null
    }

    override fun toString() =
        arguments.contentToString()
}
