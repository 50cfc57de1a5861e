/*
 * Checks the machine's video controllers against a fixed list of rules and, where one matches,
 * changes the stored graphics API setting. Construction starts the check on the given coroutine
 * scope, and applyRules can also be called directly. Each rule's predicate reads the current
 * internal settings, and its action writes them through the shared settings manager.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.win32.VideoController
import com.jetbrains.toolbox.win32.allAvailableVideoControllers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class WindowsRendererSwitcher(
    private val settingsManager: SettingsManager,
    coroutineScope: CoroutineScope
) {
    /**
     * The name is used only in the log line; the predicate is tested once per GPU.
     */
    class Rule(val name: String, val match: (VideoController) -> Boolean, val apply: () -> Unit)

    private val rules = listOf(
        Rule("TBX-15013: Switching Direct3D renderer to OpenGL for Intel 32.0.101.6554-6557 drivers",
            match = { gpu ->
                val graphicsApi = settingsManager.settings.value.internal.graphicsApi
                (graphicsApi == GraphicsApi.Default || graphicsApi == GraphicsApi.Direct3D) &&
                        gpu.name.contains("Intel") &&
                        gpu.driverVersion.let { 0 <= it.compareTo("32.0.101.6554") && it.compareTo("32.0.101.6557") <= 0 }
            },
            apply = {
                settingsManager.updateInternalSettings {
                    it.copy(graphicsApi = GraphicsApi.OpenGL)
                }
            }
        )
    )

    init {
        // Runs without waiting, so the constructor returns before any rule has run.
        coroutineScope.launch { applyRules() }
    }

    fun applyRules() {
        val gpus = allAvailableVideoControllers()
        Logger.info("GPUs: $gpus")

        // Rules form the outer loop, so one rule's action can run once for each GPU it matches.
        rules.forEach { rule ->
            gpus.forEach { gpu ->
                if (rule.match(gpu)) {
                    Logger.info("Applying rule '${rule.name}'. Matched GPU: $gpu")
                    rule.apply()
                }
            }
        }
    }
}
