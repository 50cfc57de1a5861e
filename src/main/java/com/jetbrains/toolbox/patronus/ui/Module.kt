/*
 * Registers the Patronus UI with Koin: a shared PatronusUiService, two named UiRenderModule
 * renderers, a screen binding that forwards Screen.PatronusBuild to the build renderer, and an
 * initializer. Both renderers get the same service instance, so state kept in it is shared by the
 * home and build screens.
 */
package com.jetbrains.toolbox.patronus.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.patronus.PatronusUpdater
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.frontend.UiRenderModule
import com.jetbrains.toolbox.ui.koin.screen
import com.jetbrains.toolbox.ui.navigation.Screen
import kotlinx.coroutines.CoroutineScope
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

public val patronusUiModule: Module = module {
    single {
        PatronusUiService(
            scope = get<CoroutineScope>(),
            patronusUpdater = get<PatronusUpdater>(),
            serviceManager = get<ServiceManager>(),
            desktopManager = get<LocalDesktopManager>()
        )
    }
    single<UiRenderModule>(named("PatronusHome")) { PatronusScreenRenderer(uiService = get()) }
    single<UiRenderModule>(named("patronus-build")) { PatronusBuildScreenRenderer(uiService = get()) }
    // The shells draw Screen.PatronusBuild with the renderer registered for its class: it hands the screen to the module above.
    screen<Screen.PatronusBuild> {
        // Resolves the same "patronus-build" qualifier bound above; if the two strings differed,
        // this lookup would fail.
        val module = get<UiRenderModule>(named("patronus-build"))
        object : UiRenderer<Screen.PatronusBuild> { @Composable override fun render(data: Screen.PatronusBuild) = module.render(data) }
    }
    // createdAtStart makes Koin build this when the container starts rather than on first request.
    single(createdAtStart = true) { PatronusUiInitializer(scope = get(), accountManager = get<AccountManager>()) }
}
