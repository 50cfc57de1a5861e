/*
 * Builds the Koin module for the learning UI by registering three entity types, two shared
 * helpers, two renderers, a navigation handler and a setup worker. Both renderers get the same
 * CourseProjectOpener and CourseLaunchMethodPresenter instances from the single definitions. The
 * "learn" key links the renderer to its navigation handler.
 */
package com.jetbrains.toolbox.feature.academy.ui

import com.jetbrains.toolbox.feature.academy.entity.CourseEntity
import com.jetbrains.toolbox.feature.academy.entity.CourseProjectEntity
import com.jetbrains.toolbox.feature.academy.loadCourseCatalog
import com.jetbrains.toolbox.feature.academy.project.CourseLaunchMethodPresenter
import com.jetbrains.toolbox.feature.academy.project.CourseProjectOpener
import com.jetbrains.toolbox.feature.academy.ui.data.CatalogFilterEntity
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.koin.rhizomeEntity
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.platform.navigation.navigation
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.koin.renderer
import com.jetbrains.toolbox.ui.koin.screen
import com.jetbrains.toolbox.ui.window.MainWindowManager
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import org.koin.dsl.module

val academyUiModule = module {

    rhizomeEntity(CatalogFilterEntity)
    rhizomeEntity(CourseEntity)
    rhizomeEntity(CourseProjectEntity)

    // single gives one instance per Koin container, so both renderers below share this opener.
    single { CourseProjectOpener(get<SafeProjectLauncher>()) }
    single { CourseLaunchMethodPresenter(get<ProjectManager>(), get<ToolManager>()) }

    // The "learn" key must match the one passed to navigation below.
    renderer("learn") { LearnScreenRenderer(get<CourseProjectOpener>(), get<CourseLaunchMethodPresenter>()) }

    // Registered by entity type, so this renderer is picked for CourseEntity screens.
    screen<CourseEntity> {
        CourseScreenRenderer(get<CourseProjectOpener>(), get<CourseLaunchMethodPresenter>())
    }

    navigation("learn") { AcademyNavigationHandler(get<MainWindowManager>(), get<CoroutineScope>()) }

    // The setup calls run in this worker's scope; the learn steps and the catalog each look up SettingsManager from
    // koinScope.
    worker("academyUiCoroutines") {
        initLearnUi(koinScope.get<SettingsManager>())
        registerLearnOnboardingAction(koinScope.get<SettingsManager>())
        initLanguageIcons()
        // Runs last, after the learn setup and icon steps; it fails to resolve if koinScope has no
        // HttpClient.
        loadCourseCatalog(koinScope.get<SettingsManager>(), koinScope.get<HttpClient>())
    }
}
