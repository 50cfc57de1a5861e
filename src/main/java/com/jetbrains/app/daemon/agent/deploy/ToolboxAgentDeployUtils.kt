/*
 * Builds the script that installs and starts the agent on a remote host. prepareVariablesToSet
 * asks the distribution provider, for every system and architecture, for a build and an archive
 * URL. It returns the script variables together with the remote URLs that have a known checksum.
 * unixScript or windowsScript then puts those variables ahead of a fixed script body, and the
 * script picks its own system's entries at run time. The script then prints "DOWNLOAD FILE <url>
 * <path>" and reads its input until the matching "~END DOWNLOAD FILE <url>" line, so the host side
 * must answer that exchange before anything is unpacked.
 */
package com.jetbrains.app.daemon.agent.deploy

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import org.tinylog.kotlin.Logger

object ToolboxAgentDeployUtils {
    /**
     * The variables of the deployment script, and the URLs it may ask for with their checksums. Each system gets
     * `TBA_BUILD_<os>_<arch>` and `TBA_URL_<os>_<arch>`; a local build is asked for as
     * `inline://agent?os=<os>&arch=<arch>` and is read again when the script asks for it. A system whose build
     * can't be found gets no URL, so the script can only use what the host already has.
     */
    suspend fun prepareVariablesToSet(
        provider: DaemonAgentDistributionProvider,
        forceToOverride: Boolean,
        tbcliLocationOverride: String?,
        isOfflineMode: Boolean,
        expectedFreeDiskSpaceMB: Int,
    ): Pair<Map<String, String>, Map<String, String>> {
        // linkedMapOf keeps insertion order, so the script gets the fixed flags first and the
        // per-system entries after them; a null CLI override becomes an empty string, which both
        // scripts treat as no override.
        val variables = linkedMapOf(
            "TBA_FORCE" to if (forceToOverride) "1" else "0",
            "TBA_OFFLINE" to if (isOfflineMode) "1" else "0",
            "TBA_MIN_FREE_MB" to expectedFreeDiskSpaceMB.toString(),
            "TBA_CLI_OVERRIDE" to tbcliLocationOverride.orEmpty(),
        )
        // Maps each remote archive URL to its SHA-256; inline URLs and URLs without a checksum are
        // left out.
        val urls = linkedMapOf<String, String>()
        // Os has three entries and CpuArch two, so six keys are tried, such as linux_x86_64 or
        // windows_aarch64, the same names the scripts build from uname or PROCESSOR_ARCHITECTURE.
        for (os in Os.entries) for (arch in CpuArch.entries) {
            val key = "${os.distributionKey()}_${arch.distributionKey()}"
            try {
                // The build is recorded before the archive is looked up, so a system with a build
                // but no archive still gets TBA_BUILD and can use an agent already installed under
                // that build's directory; if getAgentBuild throws, that system gets neither
                // variable.
                variables["TBA_BUILD_$key"] = provider.getAgentBuild(os, arch)
                val distribution = provider.getAgentDistribution(os, arch, jreIncluded = true) ?: continue
                // The remote host can't fetch a file URI from this machine, so the script gets the
                // inline URL instead.
                val url = if (distribution.uri.scheme == "file") {
                    "inline://agent?os=${os.distributionKey()}&arch=${arch.distributionKey()}"
                } else {
                    // Every remote URL goes into the script, but only one with a checksum is added
                    // to urls.
                    distribution.uri.toString().also { url -> distribution.sha256?.let { urls[url] = it } }
                }
                variables["TBA_URL_$key"] = url
            } catch (e: Exception) {
                // Cancellation is rethrown so that cancelling the caller ends the loop; any other
                // failure only skips that one system.
                if (e is kotlinx.coroutines.CancellationException) throw e
                Logger.debug(e, "No Toolbox Agent distribution for $key")
            }
        }
        return variables to urls
    }

    /** The POSIX shell script that installs the agent when needed and starts it, with [variables] set. */
    fun unixScript(variables: Map<String, String>): String = buildString {
        // Each value is single-quoted, and an embedded quote becomes '\'' (close, escaped quote,
        // reopen), so the value it's is written 'it'\''s' and the shell reads it unchanged.
        variables.forEach { (k, v) -> append(k).append('=').append("'").append(v.replace("'", "'\\''")).append("'\n") }
        append(UNIX_SCRIPT)
    }

    /** The PowerShell script that does the same on Windows hosts. */
    fun windowsScript(variables: Map<String, String>): String = buildString {
        // $v is a PowerShell hashtable, and the Windows script reads TBA_BUILD_windows_<arch> and
        // the other keys from it.
        append("\$v = @{\n")
        // Inside PowerShell single-quoted strings a quote is doubled, so it's is written 'it''s'.
        variables.forEach { (k, v) -> append("  '").append(k).append("' = '").append(v.replace("'", "''")).append("'\n") }
        append("}\n")
        append(WINDOWS_SCRIPT)
    }

    // Exit codes: 82 no disk space, 83 download failed, 84 can't create the installation, 85 self-check failed,
    // 86 no Java, 87 unsupported system, 88 unpacking failed, 89 no tar, 90 no distribution; the agent itself ends
    // with 54 (the app runs on the host) or 55 (malformed answer of the app), printing "MAIN INSTANCE PID <pid>".
    private val UNIX_SCRIPT = """
        main() {
          case "${'$'}(uname -s)" in Linux) os=linux;; Darwin) os=macos;; *) exit 87;; esac
          case "${'$'}(uname -m)" in x86_64|amd64) arch=x86_64;; aarch64|arm64) arch=aarch64;; *) exit 87;; esac
          eval "build=\${'$'}{TBA_BUILD_${'$'}{os}_${'$'}{arch}:-}; url=\${'$'}{TBA_URL_${'$'}{os}_${'$'}{arch}:-}"
          base="${'$'}{XDG_CACHE_HOME:-${'$'}HOME/.cache}/JetBrains/ToolboxAgent"
          dir="${'$'}base/${'$'}build"
          if [ -n "${'$'}TBA_CLI_OVERRIDE" ]; then cli="${'$'}TBA_CLI_OVERRIDE"; else
            cli="${'$'}dir/bin/toolbox-cli"
            if [ "${'$'}TBA_FORCE" = 1 ] || [ ! -x "${'$'}cli" ]; then
              [ -n "${'$'}build" ] && [ -n "${'$'}url" ] || exit 90
              command -v tar >/dev/null 2>&1 || exit 89
              mkdir -p "${'$'}base" || exit 84
              free=${'$'}(df -Pk "${'$'}base" | awk 'NR==2 {print int(${'$'}4/1024)}')
              [ "${'$'}{free:-0}" -ge "${'$'}TBA_MIN_FREE_MB" ] || exit 82
              archive="${'$'}base/agent-${'$'}build.tar.gz"
              echo "DOWNLOAD FILE ${'$'}url ${'$'}archive"
              while IFS= read -r line; do [ "${'$'}line" = "~END DOWNLOAD FILE ${'$'}url" ] && break; done
              [ -s "${'$'}archive" ] || exit 83
              rm -rf "${'$'}dir" && mkdir -p "${'$'}dir" || exit 84
              tar -xzf "${'$'}archive" -C "${'$'}dir" || exit 88
              rm -f "${'$'}archive"
            fi
            [ -d "${'$'}dir/jbr" ] || command -v java >/dev/null 2>&1 || exit 86
          fi
          if ! "${'$'}cli" --version >/dev/null 2>&1; then
            [ "${'$'}TBA_FORCE" = 1 ] || [ -n "${'$'}TBA_CLI_OVERRIDE" ] && exit 85
            rm -rf "${'$'}dir"; echo REDEPLOY; exit 0
          fi
          exec "${'$'}cli" agent
        }
        main
    """.trimIndent() + "\n"

    /**
     * When run by PowerShell Core, this script prints "POWERSHELL CORE" and exits 0. Its download
     * wait also ends when input closes. Like the Unix script, if toolbox-cli --version fails, it
     * removes the installation, prints REDEPLOY and exits 0, unless the force flag or a CLI
     * override is set, in which case it exits 85.
     */
    private val WINDOWS_SCRIPT = """
        if (${'$'}PSVersionTable.PSEdition -eq 'Core') { [Console]::Out.WriteLine('POWERSHELL CORE'); exit 0 }
        switch (${'$'}env:PROCESSOR_ARCHITECTURE) { 'AMD64' { ${'$'}arch = 'x86_64' } 'ARM64' { ${'$'}arch = 'aarch64' } default { exit 87 } }
        ${'$'}build = ${'$'}v["TBA_BUILD_windows_${'$'}arch"]; ${'$'}url = ${'$'}v["TBA_URL_windows_${'$'}arch"]
        ${'$'}base = Join-Path ${'$'}env:LOCALAPPDATA 'JetBrains\ToolboxAgent'
        ${'$'}dir = Join-Path ${'$'}base "${'$'}build"
        if (${'$'}v.TBA_CLI_OVERRIDE) { ${'$'}cli = ${'$'}v.TBA_CLI_OVERRIDE } else {
          ${'$'}cli = Join-Path ${'$'}dir 'bin\toolbox-cli.exe'
          if (${'$'}v.TBA_FORCE -eq '1' -or -not (Test-Path ${'$'}cli)) {
            if (-not ${'$'}build -or -not ${'$'}url) { exit 90 }
            if (-not (Get-Command tar -ErrorAction SilentlyContinue)) { exit 89 }
            try { New-Item -ItemType Directory -Force -Path ${'$'}base | Out-Null } catch { exit 84 }
            if ((Get-Item ${'$'}base).PSDrive.Free / 1MB -lt [int]${'$'}v.TBA_MIN_FREE_MB) { exit 82 }
            ${'$'}archive = Join-Path ${'$'}base "agent-${'$'}build.tar.gz"
            [Console]::Out.WriteLine("DOWNLOAD FILE ${'$'}url ${'$'}archive"); [Console]::Out.Flush()
            while (${'$'}true) { ${'$'}l = [Console]::In.ReadLine(); if (${'$'}l -eq ${'$'}null -or ${'$'}l -eq "~END DOWNLOAD FILE ${'$'}url") { break } }
            if (-not (Test-Path ${'$'}archive)) { exit 83 }
            Remove-Item -Recurse -Force ${'$'}dir -ErrorAction SilentlyContinue
            try { New-Item -ItemType Directory -Force -Path ${'$'}dir | Out-Null } catch { exit 84 }
            tar -xzf ${'$'}archive -C ${'$'}dir; if (${'$'}LASTEXITCODE -ne 0) { exit 88 }
            Remove-Item -Force ${'$'}archive
          }
          if (-not (Test-Path (Join-Path ${'$'}dir 'jbr')) -and -not (Get-Command java -ErrorAction SilentlyContinue)) { exit 86 }
        }
        & ${'$'}cli --version *> ${'$'}null
        if (${'$'}LASTEXITCODE -ne 0) {
          if (${'$'}v.TBA_FORCE -eq '1' -or ${'$'}v.TBA_CLI_OVERRIDE) { exit 85 }
          Remove-Item -Recurse -Force ${'$'}dir; [Console]::Out.WriteLine('REDEPLOY'); exit 0
        }
        & ${'$'}cli agent; exit ${'$'}LASTEXITCODE
    """.trimIndent() + "\n"
}
