/*
 * Koin module that wires support for editors in the VS Code family: VS Code, VSCodium, Cursor and
 * Windsurf. Each singleton is also bound to a shared interface, so it joins the lists that other
 * code collects by that interface. The detector, the Linux desktop-file filter and the product
 * handler each receive every InstallationInfoProvider definition through getAll.
 */
package com.jetbrains.toolbox.vscode

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.ExeIconProvider
import com.jetbrains.toolbox.managers.product.ToolProductHandler
import com.jetbrains.toolbox.settings.AggregatedFeatureToggles
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.logs.ToolLogsDirectoryProvider
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.DetectedToolInfoProvider
import com.jetbrains.toolbox.tools.provider.linux.LinuxDesktopFileFilter
import com.jetbrains.toolbox.vscode.paths.CursorInstallationInfoProvider
import com.jetbrains.toolbox.vscode.paths.InstallationInfoProvider
import com.jetbrains.toolbox.vscode.paths.VsCodeInstallationInfoProvider
import com.jetbrains.toolbox.vscode.paths.VsCodiumInstallationInfoProvider
import com.jetbrains.toolbox.vscode.paths.WindsurfInstallationInfoProvider
import com.jetbrains.toolbox.tools.tagApplications

import kotlinx.coroutines.CoroutineScope

import okio.FileSystem

import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * One qualifier serves all four singletons; Koin keys each definition by type plus qualifier, so
 * distinct primary types don't collide.
 */
private val vscodeQualifier = named("vscode-like")

val vscodeModule = module {
    // Unqualified, so it resolves by plain type and runs its work on the shared CoroutineScope.
    single { VsCodeExtensionInstaller(get<CoroutineScope>()) }

    single(vscodeQualifier) {
        // The bind makes this instance also resolvable as a DetectedToolInfoProvider, including
        // through getAll of that type.
        VsCodeDetectedToolInfoProvider(
            get<Os>(),
            get<AggregatedFeatureToggles>(),
            get<FileSystem>(),
            get<ImageManager>(),
            get<ExeIconProvider>(),
            getAll<InstallationInfoProvider>()
        )
    } bind DetectedToolInfoProvider::class

    single(vscodeQualifier) {
        VsCodeLikeLinuxDesktopFileFilter(getAll<InstallationInfoProvider>())
    } bind LinuxDesktopFileFilter::class

    single(vscodeQualifier) {
        VsCodeLikeLogsDirectoryProvider(get<ApplicationInfoService>())
    } bind ToolLogsDirectoryProvider::class

    single(vscodeQualifier) {
        VsCodeToolProductHandler(get<FileSystem>(), get<AvailableToolsFacade>(), getAll<InstallationInfoProvider>())
    } bind ToolProductHandler::class

    // Marks these four well-known applications as members of VsCodeFamily.
    tagApplications(VsCodeFamily, with(WellKnownApplications) { listOf(vsCode, vsCodium, cursor, windsurf) })

    // Koin resolves getAll lazily at first use, so declaring the providers after their consumers
    // is fine.
    installationInfoProvider { VsCodeInstallationInfoProvider(get<Os>()) }
    installationInfoProvider { VsCodiumInstallationInfoProvider(get<Os>()) }
    installationInfoProvider { CursorInstallationInfoProvider(get<Os>()) }
    installationInfoProvider { WindsurfInstallationInfoProvider(get<Os>()) }
}
