/*
 * Keeps each browser's native messaging registration in step with the allowed browser extensions
 * setting. A coroutine on the IO dispatcher runs every registrar for the first value the settings
 * flow emits, and again each time that list changes.
 */
package com.jetbrains.toolbox.extension.registration

import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/** Registers every browser's host at start, and again when the list of allowed browser extensions changes. */
class NativeMessagingHostManager(
    private val registrars: List<NativeMessagingHostRegistrar>,
    settingsManager: SettingsManager,
    coroutineScope: CoroutineScope,
) {
    init {
        coroutineScope.launch(Dispatchers.IO) {
            // Settings updates that leave the list unchanged are skipped, so changes to other
            // settings do not rewrite the manifests.
            settingsManager.settings.map { it.internal.allowedBrowserExtensions }.distinctUntilChanged().collect {
                registerAll()
            }
        }
    }

    private fun registerAll() {
        registrars.forEach { registrar ->
            try {
                // Each registrar is tried on its own: a failure is logged, and the remaining
                // registrars still run.
                registrar.register()
            } catch (e: Exception) {
                Logger.warn(e) { "Unable to register the browser integration with $registrar" }
            }
        }
    }
}
