/*
 * Backs a UI testing screen: each action launches a coroutine in the injected scope, so the caller
 * returns at once, and hands work to the window, popup, settings storage, IDE connection or
 * account collaborators. The one exposed state, installedTools, is derived from the tool manager,
 * and settings storage is the only state these methods write.
 */
package com.jetbrains.toolbox.viewmodel

import com.intellij.station.comms.common.services.IdeExitRequest
import com.intellij.station.comms.common.services.IdeExitService
import com.jetbrains.toolbox.PopupWindows
import com.jetbrains.toolbox.TestWindowsProvider
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.desktop.threading.getPrimordial
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.settings.Onboarding
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

/**
 * The KitchenSink view model is used mostly for testing the UI.
 */
class KitchenSinkViewModel(
    private val windowManager: WindowManager,
    private val storageManager: StorageManager,
    private val popupWindows: PopupWindows,
    private val testWindows: TestWindowsProvider,
    val discoveryService: DiscoveryService,
    private val clientProvider: StationServicesClientProvider,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    val scope: CoroutineScope,
    toolManager: ToolViewManager,
    val dialogManager: DialogManager
) {
    /**
     * Derived flow that follows the tool manager's installed state and exposes only its tools
     * list, so collectors get updates without asking the manager again.
     */
    val installedTools: StateFlow<List<InstalledToolViewState>> = toolManager.toolsList().installed.mapState { it.tools }

    fun resetOnboarding() {
        // Replaces only the onboarding part of the stored settings and keeps every other field;
        // update reruns the lambda if the storage value changes concurrently.
        storageManager.storage.update { it.copy(onboarding = Onboarding.empty) }
    }

    fun showBasicPopup() {
        scope.launch {
            popupWindows.showDummyPopup()
        }
    }

    fun showTestWindow() {
        scope.launch {
            testWindows.showTestWindow()
        }
    }

    fun showTestDialog() {
        scope.launch {
            testWindows.showTestDialog()
        }
    }

    fun showIdeProjectPopup(channelId: String) {
        scope.launch {
            popupWindows.showProjectPopup(channelId)
        }
    }

    fun servicesIdeShutdown(connection: IdeConnection) {
        scope.launch {
            val ideClient = clientProvider.clientFor(connection)
            // Gets a client for the given connection and sends it an exit request, so the IDE at
            // the other end of that connection is asked to shut down.
            ideClient.request(IdeExitService, IdeExitRequest(true, false, false))
        }
    }

    fun hideAndShowWidget() {
        scope.launch {
            windowManager.hideWindow()
            // Hiding, waiting and showing run in one coroutine, so the widget stays hidden for
            // three seconds; if the scope is cancelled during the delay, showWindow is not reached
            // and the widget stays hidden.
            delay(3.seconds)
            windowManager.showWindow()
        }
    }

    fun ideServicesSignOut() {
        scope.launch {
            // The active account is read once when the coroutine starts; when it is null, nothing
            // is logged out.
            val account = enterpriseAccountProvider.activeAccount.value
            try {
                if (account != null) {
                    enterpriseAccountProvider.logout(account.id)
                }
            } catch (e: Exception) {
                // Throws if this coroutine has been cancelled, so a cancellation goes on as
                // cancellation instead of being logged as a sign-out failure.
                currentCoroutineContext().ensureActive()
                Logger.error(e, "Cannot sign out from IDE Services organization")
            }
        }
    }

    fun queueOnMainThread(block: Runnable) {
        // The block runs later on the dispatcher from Dispatchers.getPrimordial(), so this call
        // returns before the block has run.
        scope.launch(Dispatchers.getPrimordial()) {
            block.run()
        }
    }
}
