package com.jetbrains.toolbox.feature.academy.ui

import com.jetbrains.toolbox.feature.academy.entity.CourseEntity
import com.jetbrains.toolbox.feature.academy.project.CourseLaunchMethodPresenter
import com.jetbrains.toolbox.feature.academy.project.CourseProjectOpener
import com.jetbrains.toolbox.feature.academy.ui.data.CatalogFilterEntity
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.platform.navigation.navigation
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.koin.renderer
import com.jetbrains.toolbox.ui.koin.screen
import com.jetbrains.toolbox.ui.window.MainWindowManager
import kotlinx.coroutines.CoroutineScope
import org.koin.dsl.module

val academyUiModule = module {

    entity(CatalogFilterEntity)

    // Uses the same "learn" key as the navigation handler below, so the two are paired only by
    // that string.
    renderer("learn") { LearnScreenRenderer(get<CourseProjectOpener>(), get<CourseLaunchMethodPresenter>()) }

    screen<CourseEntity> {
        CourseScreenRenderer(get<CourseProjectOpener>(), get<CourseLaunchMethodPresenter>())
    }

    navigation("learn") { AcademyNavigationHandler(get<MainWindowManager>(), get<CoroutineScope>()) }

    // All three setup calls receive this worker as their first argument, and the two learn steps
    // each look up SettingsManager from koinScope.
    worker("academyUiCoroutines") {
        initLearnUi(this, koinScope.get<SettingsManager>())
        registerLearnOnboardingAction(this, koinScope.get<SettingsManager>())
        initLanguageIcons(this)
    }
}
