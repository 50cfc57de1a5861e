package com.jetbrains.toolbox.patronus.ui

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.patronus.PatronusUpdater
import com.jetbrains.toolbox.ui.frontend.UiRenderModule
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
    // The qualifiers keep the two UiRenderModule bindings apart, so lookups must use these exact
    // names.
    single<UiRenderModule>(named("PatronusHome")) { PatronusScreenRenderer(uiService = get()) }
    single<UiRenderModule>(named("patronus-build")) { PatronusBuildScreenRenderer(uiService = get()) }
    // createdAtStart makes Koin build the initializer eagerly at startup rather than on first
    // lookup, since nothing in this module ever requests it.
    single(createdAtStart = true) { PatronusUiInitializer(scope = get(), accountManager = get<AccountManager>()) }
}
