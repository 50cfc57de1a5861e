/*
 * Declares the Compose composition locals through which UI code gets application services such as
 * account, window, dialog, notification and tray managers, without passing them down as
 * parameters. A root composable must supply each value with CompositionLocalProvider before any
 * descendant reads it through `.current`. Most locals throw when read without a provider, so a
 * missing binding fails at the first read, while the main window manager and remote environment id
 * fall back to null. The lowercase properties at the end are alternate names that return the same
 * local objects.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManager
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidator
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.window.MainWindowManager
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl

/**
 * The factory lambda runs only when `.current` is read with no value provided above in the tree,
 * so the exception marks a missing CompositionLocalProvider binding rather than a normal state.
 */
public val LocalApplicationsRefresher: ProvidableCompositionLocal<ApplicationsRefresher> = compositionLocalOf { throw IllegalStateException("ApplicationsRefresher not set") }

public val LocalAccountManager: ProvidableCompositionLocal<AccountManager> = compositionLocalOf { throw IllegalStateException("AccountManager not set") }

public val LocalOsIntegration: ProvidableCompositionLocal<OSIntegrationManager> = compositionLocalOf { throw IllegalStateException("No OS integration provided") }

public val LocalWindowManager: ProvidableCompositionLocal<WindowManager> = compositionLocalOf { throw IllegalStateException("No WindowManager provided") }

public val LocalDialogManager: ProvidableCompositionLocal<DialogManagerImpl> = compositionLocalOf { throw IllegalStateException("No DialogManager provided") }

public val LocalNotificationManager: ProvidableCompositionLocal<NotificationManager> = compositionLocalOf { throw IllegalStateException("No Notification Manager provided") }

public val LocalStatisticsManager: ProvidableCompositionLocal<StatisticsManager> = compositionLocalOf { throw IllegalStateException("No Statistics Manager provided") }

public val LocalEnterpriseConfigManager: ProvidableCompositionLocal<EnterpriseConfigManager> = compositionLocalOf { throw IllegalStateException("No Enterprise Config Manager provided") }

public val LocalEnterpriseToolboxSettingsProvider: ProvidableCompositionLocal<EnterpriseToolboxSettingsProvider> = compositionLocalOf { throw IllegalStateException("No Enterprise Toolbox Setting Provider provided") }

public val LocalShellLaunchersDirectoryManager: ProvidableCompositionLocal<ShellLaunchersDirectoryManager> = compositionLocalOf { throw IllegalStateException("No Shell Launchers Directory Manager provided") }

public val LocalShellLauncherNameValidator: ProvidableCompositionLocal<ShellLauncherNameValidator> = compositionLocalOf { throw IllegalStateException("No Shell Launcher Name Validator provided") }

public val LocalExitTrigger: ProvidableCompositionLocal<ExitTrigger> = compositionLocalOf { throw IllegalStateException("No Exit Trigger provided") }

public val LocalLifecycleTracker: ProvidableCompositionLocal<AppLifecycleTracker> = compositionLocalOf { throw IllegalStateException("No Lifecycle Tracker provided") }

/**
 * Unlike its neighbours this local is nullable and defaults to null, so readers outside any
 * provider get null instead of an exception and must handle that case.
 */
public val LocalMainWindowManager: ProvidableCompositionLocal<MainWindowManager?> = compositionLocalOf { null }

/**
 * Built with staticCompositionLocalOf, so Compose does not track individual readers; changing the
 * provided value recomposes the whole content under the provider. That is reasonable only while
 * the value rarely or never changes.
 */
public val LocalProviderViewManager: ProvidableCompositionLocal<ProviderViewManager> = staticCompositionLocalOf { throw IllegalStateException("No ProviderViewManager provided") }

public val LocalToolboxAppViewManager: ProvidableCompositionLocal<ToolboxAppViewManager> = staticCompositionLocalOf { throw IllegalStateException("No ToolboxAppViewManager provided") }

/**
 * Null here means no remote environment was provided, so code reading it can tell a local context
 * from a remote one without catching an exception.
 */
public val LocalRemoteEnvironmentId : ProvidableCompositionLocal<DevEnvironmentId?> = compositionLocalOf { null }

/**
 * Same fail-on-read default as the other service locals; it is read through the lowercase alias
 * below as well.
 */
public val LocalTrayIconManager: ProvidableCompositionLocal<TrayIconManager> = compositionLocalOf { throw IllegalStateException("No TrayIconManager provided") }

// The names callers import for these locals
@get:JvmName("localAccountManagerAlias")
val localAccountManager get() = LocalAccountManager
/**
 * The JvmName on each alias getter is required because `localOsIntegration` and
 * `LocalOsIntegration` would both compile to a JVM getter named `getLocalOsIntegration`, a
 * platform declaration clash that stops compilation.
 */
@get:JvmName("localOsIntegrationAlias")
val localOsIntegration get() = LocalOsIntegration
@get:JvmName("localDialogManagerAlias")
val localDialogManager get() = LocalDialogManager
@get:JvmName("localStatisticsManagerAlias")
val localStatisticsManager get() = LocalStatisticsManager
@get:JvmName("localEnterpriseConfigManagerAlias")
val localEnterpriseConfigManager get() = LocalEnterpriseConfigManager
@get:JvmName("localExitTriggerAlias")
val localExitTrigger get() = LocalExitTrigger
@get:JvmName("localLifecycleTrackerAlias")
val localLifecycleTracker get() = LocalLifecycleTracker
@get:JvmName("localMainWindowManagerAlias")
val localMainWindowManager get() = LocalMainWindowManager
@get:JvmName("localProviderViewManagerAlias")
val localProviderViewManager get() = LocalProviderViewManager
@get:JvmName("localToolboxAppViewManagerAlias")
val localToolboxAppViewManager get() = LocalToolboxAppViewManager
@get:JvmName("localRemoteEnvironmentIdAlias")
val localRemoteEnvironmentId get() = LocalRemoteEnvironmentId
/**
 * Each alias returns the identical ProvidableCompositionLocal object, so a value provided under
 * either name is seen by readers using the other.
 */
@get:JvmName("localTrayIconManagerAlias")
val localTrayIconManager get() = LocalTrayIconManager
