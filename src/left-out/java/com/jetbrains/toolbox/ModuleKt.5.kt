/*
 * Registers the core singletons with Koin in two groups that coreModule combines. Lazy definitions
 * are built the first time something asks for them. Eager ones are built when the Koin application
 * starts. Every definition gets its collaborators with get(), so those types must be registered in
 * other modules.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.managers.RestartDuringUpdateDisabler
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.subscriptions.AutoUpdateToolsAppSettingSubscription
import kotlinx.coroutines.CoroutineScope
import org.koin.dsl.module

/**
 * Nothing here is built until a consumer resolves IdeTracker or SelfUpdateNotificationPresenter.
 */
private val lazyCoreModule = module {
    single<IdeTracker> { IdeTrackerImpl(get<I18n>(), get<CoroutineScope>()) }
    single<SelfUpdateNotificationPresenter> { DefaultSelfUpdateNotificationPresenter(get<CoroutineScope>(), get<ConsoleWindow>(), get<I18n>()) }
}

/**
 * Components which needs to be initialized from the start
 */
private val eagerCoreModule = module {
    // With createdAtStart, Koin builds this at startup, so a missing dependency fails at launch
    // rather than on first use.
    single<ApplicationManagerImpl>(createdAtStart = true) {
        ApplicationManagerImpl(
            get<StorageManager>(),
            get<BackgroundTaskScheduler>(),
            get<AccountManager>(),
            get<ApplicationsRefresher>(),
            get<VmOptionsSynchronizer>(),
            get<WindowManager>(),
            get<SettingsManager>().settings,
            get<CoroutineScope>()
        )
    }

    single<AutoUpdateToolsAppSettingSubscription>(createdAtStart = true) {
        AutoUpdateToolsAppSettingSubscription(
            settings = get<SettingsManager>().settings,
            toolManager = get<ToolManager>(),
        )
    }

    // The untyped get() for coroutineScope takes its type from the constructor parameter.
    single<RestartDuringUpdateDisabler>(createdAtStart = true) {
        RestartDuringUpdateDisabler(
            toolManager = get<ToolManager>(),
            restartInhibitor = get<AppRestartInhibitor>(),
            coroutineScope = get(),
        )
    }

    // The fourth argument is also an untyped get(), resolved by its parameter type.
    single<ApplicationsRefreshNotificationPresenter>(createdAtStart = true) {
        ApplicationsRefreshNotificationPresenter(
            get<ApplicationsRefresher>(),
            get<SettingsManager>(),
            get<ToolManager>(),
            get(),
            get<I18n>()
        )
    }
}

/**
 * Loading coreModule registers both groups at once.
 */
val coreModule = module {
    includes(lazyCoreModule)
    includes(eagerCoreModule)
}
