/*
 * Defines the feature toggle and the detected-product record for VS Code-like editors, and a Koin
 * helper that registers any number of installation info providers. Each registration takes a fresh
 * number from a process-wide counter as its qualifier. The definitions therefore never replace one
 * another and can all be fetched by type.
 */
package com.jetbrains.toolbox.vscode

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.FeatureToggle
import com.jetbrains.toolbox.tools.model.DetectedProductInfo
import com.jetbrains.toolbox.vscode.paths.InstallationInfoProvider
import java.util.concurrent.atomic.AtomicInteger
import okio.Path
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind

/** Turns the detection and management of VS Code-like editors on. */
object VSCodeEnabled : FeatureToggle

/**
 * A VS Code-like editor found on disk.
 */
data class VsCodeProductInfo(
    val product: ToolId,
    override val buildNumber: BuildNumber,
    val productVersion: String,
    val installedLaunchCommand: Path,
    val installedCliCommand: Path?,
    override val icon: ImageId?,
) : DetectedProductInfo {
    /**
     * The editor's own version string serves as the prefix.
     */
    override val versionPrefix: String get() = productVersion
}

private val installationInfoProviders = AtomicInteger()

/** Registers one editor's [InstallationInfoProvider]; `getAll<InstallationInfoProvider>()` finds them all. */
fun Module.installationInfoProvider(definition: Scope.() -> InstallationInfoProvider) {
    // Qualifiers run "installationInfoProvider-1", "-2" and so on in call order, across all
    // modules.
    single(named("installationInfoProvider-${installationInfoProviders.incrementAndGet()}")) { definition() } bind InstallationInfoProvider::class
}
