/*
 * Serves the Patronus screens. startAuth connects the Space service in the background, and the
 * open methods pass a robot's or attempt's link to the desktop browser.
 * scheduleRobotLoadingAndNavigate loads a robot's checks through PatronusUpdater and then
 * navigates to its build screen. Composables reach the service through LocalPatronusUiService.
 */
package com.jetbrains.toolbox.patronus.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.datamodel.SpaceServiceConfig
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.patronus.PatronusUpdater
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptEntity
import com.jetbrains.toolbox.patronus.entity.PatronusRobotEntity
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URI

/**
 * The static default throws, so a composable that reads this value outside a provider fails at
 * once.
 */
val LocalPatronusUiService: ProvidableCompositionLocal<PatronusUiService> =
    staticCompositionLocalOf { error("No PatronusUiService provided") }

/** What the build-check screens do: sign in, load a robot's checks, open links in the browser. */
class PatronusUiService(
    private val scope: CoroutineScope,
    private val patronusUpdater: PatronusUpdater,
    private val serviceManager: ServiceManager,
    private val desktopManager: LocalDesktopManager,
) {
    /** The Space instance the sign-in goes to; the `patronus.space.url` setting points it elsewhere. */
    private val spaceUrl: String = System.getProperty("patronus.space.url") ?: "http://localhost:8080"

    fun startAuth() {
        scope.launch { serviceManager.connect("space", SpaceServiceConfig(spaceUrl)) }
    }

    fun openRobotLink(robotId: String) {
        // An unknown robot or one without a url does nothing. A string that is not a valid
        // absolute URI throws from URI or toURL.
        PatronusRobotEntity.getRobot(robotId)?.url?.let { desktopManager.openUrl(URI(it).toURL()) }
    }

    fun openTestTeamCity(attempt: PatronusRobotCheckAttemptEntity) {
        attempt.teamCityUrl?.let { desktopManager.openUrl(URI(it).toURL()) }
    }

    /** Marks the robot as loading, loads its checks and then shows its screen. */
    fun scheduleRobotLoadingAndNavigate(navigator: Navigator, robotId: String) {
        val robot = PatronusRobotEntity.getRobot(robotId) ?: return
        scope.launch {
            change { robot.setLoadRequested(true) }
            try {
                patronusUpdater.loadRobot(robotId)
            } finally {
                // NonCancellable lets the flag be cleared even when the coroutine is cancelled
                // during loading. exists() covers a robot that updateRobots deleted in the
                // meantime.
                withContext(NonCancellable) { change { if (robot.exists()) robot.setLoadRequested(false) } }
            }
            // Reached only when loadRobot returned normally, which includes its silent return when
            // no account is signed in. If loadRobot throws, the exception propagates after the
            // flag is reset and no navigation happens.
            navigator.navigate(Screen.PatronusBuild(robotId))
        }
    }
}
