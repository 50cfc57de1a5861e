/*
 * Builds three UI actions, each bound to a shortcut trigger, that read and change the UI scale
 * held in the settings of a SettingsManager. In each dynamic block the current scale decides
 * whether the action is enabled. Each callback writes a new scale through updateSettings, copying
 * the settings and replacing only ui.scale. Zoom in and zoom out step through ZoomScales, and
 * reset goes back to its default scale.
 */
package com.jetbrains.toolbox.ui.actions

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.CommonTrigger
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.platform.ui.ZoomScales
import com.jetbrains.toolbox.settings.SettingsManager

fun zoomResetAction(settingsManager: SettingsManager): Action =
    buildAction(UIActions.zoomReset, trl("Actual Size")) {
        shortcut(CommonTrigger.ResetZoom)
        dynamic {
            val currentScale = settingsManager.settings.value.ui.scale
            // Reset is enabled only while the scale differs from the default scale.
            setEnabled(currentScale != ZoomScales.defaultScale)
            callback { settingsManager.updateSettings { it.copy(ui = it.ui.copy(scale = ZoomScales.defaultScale)) } }
        }
    }

fun zoomInAction(settingsManager: SettingsManager): Action =
    buildAction(UIActions.zoomIn, trl("Zoom In")) {
        shortcut(CommonTrigger.ZoomIn)
        dynamic {
            val currentScale = settingsManager.settings.value.ui.scale
            val nextScale = ZoomScales.nextScale(currentScale)
            // A null result means ZoomScales has no step after the current scale, so the action is
            // disabled.
            setEnabled(nextScale != null)
            callback {
                // The scale is read again, as it may have changed since the presentation was computed
                ZoomScales.nextScale(settingsManager.settings.value.ui.scale)?.let { newScale ->
                    settingsManager.updateSettings { it.copy(ui = it.ui.copy(scale = newScale)) }
                }
            }
        }
    }

fun zoomOutAction(settingsManager: SettingsManager): Action =
    buildAction(UIActions.zoomOut, trl("Zoom Out")) {
        shortcut(CommonTrigger.ZoomOut)
        dynamic {
            val currentScale = settingsManager.settings.value.ui.scale
            val prevScale = ZoomScales.previousScale(currentScale)
            // The action is disabled the same way when ZoomScales gives no step before the current
            // scale.
            setEnabled(prevScale != null)
            callback {
                // The scale is read again, as it may have changed since the presentation was computed
                ZoomScales.previousScale(settingsManager.settings.value.ui.scale)?.let { newScale ->
                    settingsManager.updateSettings { it.copy(ui = it.ui.copy(scale = newScale)) }
                }
            }
        }
    }
