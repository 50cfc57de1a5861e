/*
 * Koin definitions for the frontend: it pulls in four other modules and registers singletons for
 * URL handling, exit triggering, lifecycle tracking and i18n. The lifecycle tracker is built from
 * the ExitTrigger singleton, and several services get a CoroutineScope from the container.
 */
package com.jetbrains.toolbox.entry.frontend

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ExitTriggerImpl
import com.jetbrains.toolbox.frontend.api.frontendApiModule
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.lifecycle.AppLifecycleTrackerImpl
import com.jetbrains.toolbox.rhizome.rhizomeModule
import com.jetbrains.toolbox.rhizome.ui.rhizomeComposeModule
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.common.uiCommonModuleWithImpls
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import org.koin.dsl.binds
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

val frontendModule = module {
    // Loading frontendModule also loads every definition from these modules.
    includes(frontendApiModule,
        rhizomeModule,
        rhizomeComposeModule,
        uiCommonModuleWithImpls)

    // URL requests are only logged, nothing is opened
    single<UrlHandler> {
        object: UrlHandler {
            override fun openUrl(url: String) {
                Logger.warn("Want to open $url")
            }

            override fun openUri(uri: URI) {
                Logger.warn("Want to open $uri")
            }
        }
    }

    single<ExitTrigger> {
        // Both arguments use the same unqualified CoroutineScope lookup, so they resolve to the
        // same definition.
        ExitTriggerImpl(get<CoroutineScope>(), get<CoroutineScope>())
    }

    single<AppLifecycleTracker> {
        // Takes the ExitTrigger single above, so the tracker shares that one instance.
        AppLifecycleTrackerImpl(get<CoroutineScope>(), get<ExitTrigger>())
    }

    // binds registers this one instance under I18n and I18nManager too, so get<I18n>() and
    // get<I18nManager>() return the same object.
    single<I18nManagerImpl> { I18nManagerImpl(get<SettingsManager>(), get<CoroutineScope>()) } binds arrayOf(
        I18n::class,
        I18nManager::class
    )
}
