package com.jetbrains.toolbox

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.jbclient.ClientBuildInfoProvider
import com.jetbrains.toolbox.jbclient.ClientInstallPathProvider
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.managers.BackupVerificationStateWorker
import com.jetbrains.toolbox.managers.CheckingForUpdatesStateWorker
import com.jetbrains.toolbox.managers.DownloadStateWorker
import com.jetbrains.toolbox.managers.PatchDownloadStateWorker
import com.jetbrains.toolbox.managers.PatchVerificationStateWorker
import com.jetbrains.toolbox.managers.PreinstallingStateWorker
import com.jetbrains.toolbox.managers.PrepareInstallationStateWorker
import com.jetbrains.toolbox.managers.PrepareInstallationWithoutFeedStateWorker
import com.jetbrains.toolbox.managers.RefreshStateWorker
import com.jetbrains.toolbox.managers.UnpackStateWorker
import com.jetbrains.toolbox.managers.VerificationStateWorker
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.packageextractor.PackageExtractor
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import kotlin.time.Clock
import okio.FileSystem
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

// Factory functions that build the state workers for the Koin core module,
// each resolving its dependencies from the scope.

private fun Scope.createCheckingForUpdatesStateWorker(it: ParametersHolder): CheckingForUpdatesStateWorker =
    CheckingForUpdatesStateWorker(
        get<RemoteApplicationsAccess>(), get<ChangeOptionsCalculator>(), get<AvailableToolsFacade>()
    )

/**
 * getAll passes every registered ToolRefreshHandler, and an empty list when none is registered,
 * rather than failing.
 */
private fun Scope.createRefreshStateWorker(it: ParametersHolder): RefreshStateWorker =
    RefreshStateWorker(
        getAll<ToolRefreshHandler>(), get<ChangeOptionsCalculator>(), get<FileSystem>()
    )

/**
 * The device id is a plain String, so the named("deviceId") qualifier is what picks this
 * definition rather than any other String in the graph.
 */
private fun Scope.createDownloadStateWorker(it: ParametersHolder): DownloadStateWorker = DownloadStateWorker(
    get<DownloadManager>(), get<StorageUtils>(), get<IDESMetrics>(), get<String>(named("deviceId"))
)

private fun Scope.createPreinstallingStateWorker(it: ParametersHolder): PreinstallingStateWorker =
    PreinstallingStateWorker(
        get<LocalToolPathManager>(), get<LocalToolScanner>(), get<ToolInstanceHelper>()
    )

/**
 * ClientBuildInfoProvider and ClientInstallPathProvider come from getOrNull, so this worker is
 * still built when neither is registered and receives null for each. Every other dependency uses
 * get, which fails resolution if its definition is missing.
 */
private fun Scope.createPrepareInstallationStateWorker(it: ParametersHolder): PrepareInstallationStateWorker =
    PrepareInstallationStateWorker(
        get<AvailableToolsFacade>(), getOrNull<ClientBuildInfoProvider>(), getOrNull<ClientInstallPathProvider>(),
        get<SettingsManager>(), get<LocalToolPathManager>(), get<LicenseAgreementManager>(), get<FileSystem>(),
        get<Os>(), get<Clock>()
    )

/**
 * Unlike the feed-based variant, this needs neither AvailableToolsFacade nor
 * ClientBuildInfoProvider, and only the install path provider may be absent.
 */
private fun Scope.createPrepareInstallationWithoutFeedStateWorker(it: ParametersHolder): PrepareInstallationWithoutFeedStateWorker =
    PrepareInstallationWithoutFeedStateWorker(
        getOrNull<ClientInstallPathProvider>(), get<SettingsManager>(), get<LocalToolPathManager>(),
        get<LicenseAgreementManager>(), get<FileSystem>(), get<Os>(), get<Clock>()
    )

private fun Scope.createPatchDownloadStateWorker(it: ParametersHolder): PatchDownloadStateWorker =
    PatchDownloadStateWorker(
        get<DownloadManager>(), get<StorageUtils>()
    )

/**
 * Every registered PackageExtractor is handed over, so adding an archive format takes only a new
 * binding.
 */
private fun Scope.createUnpackStateWorker(it: ParametersHolder): UnpackStateWorker = UnpackStateWorker(
    get<FileSystem>(), getAll<PackageExtractor>(), get<FileUtils>()
)

private fun Scope.createVerificationStateWorker(it: ParametersHolder): VerificationStateWorker =
    VerificationStateWorker(
        get<FileSystem>()
    )

private fun Scope.createPatchVerificationStateWorker(it: ParametersHolder): PatchVerificationStateWorker =
    PatchVerificationStateWorker(
        get<FileSystem>()
    )

private fun Scope.createBackupVerificationStateWorker(it: ParametersHolder): BackupVerificationStateWorker =
    BackupVerificationStateWorker(
        get<FileSystem>()
    )
