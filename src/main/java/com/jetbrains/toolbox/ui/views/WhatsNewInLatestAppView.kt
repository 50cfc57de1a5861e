/*
 * Shows the release notes for a pending self-update of the app and lets the user download or
 * install it. State comes from the self-update view model, and the view navigates back once
 * loading ends with no update available. The footer is either a progress loader while an update
 * runs or a Download/Update button. A click on the button logs a usage event and calls
 * update(false); if the result is HasBlockers, a restart dialog opens, and its Restart action
 * calls update(true). The local showUpdateDialog flag links the footer's button to the dialog
 * drawn in the body.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.localStatisticsManager
import com.jetbrains.toolbox.ui.localToolboxAppViewManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.RestartToUpdateDialog
import com.jetbrains.toolbox.ui.components.WhatsNew
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitleEffect
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.localNavigator
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.Button
import com.jetbrains.toolbox.ui.components.Loader

class WhatsNewInLatestAppView : UiRenderer<Screen.WhatsNewInApp> {

    @Composable
    override fun render(data: Screen.WhatsNewInApp) {
        val model = localToolboxAppViewManager.current.selfUpdateViewModel()

        View(screen = data) {

            val i18n = localI18n.current
            val statisticsManager = localStatisticsManager.current

            // Collecting the state flow here recomposes the whole view on each new emission, so
            // every branch below reflects the latest update status.
            val state by model.state.collectAsState()

            // Nothing to show once loaded without an available update
            val navigator = localNavigator.current
            val nothingToShow = !state.viewStateLoading && !state.updateAvailable
            // Keying the effect on the boolean restarts it only when the flag flips, so back()
            // fires once when loading finishes without an update, not on every recomposition.
            LaunchedEffect(nothingToShow) {
                if (nothingToShow) {
                    navigator.back()
                }
            }

            // Kept across recompositions by remember; the footer button sets it and both dialog
            // callbacks clear it.
            var showUpdateDialog by remember { mutableStateOf(false) }

            // While loading, the title uses the fixed "Toolbox App" text instead of the state's
            // name and version.
            ViewTitleEffect(ViewTitle(trl("What's New in {{appName}}", "appName" to if (state.viewStateLoading) "Toolbox App" else state.nameAndVersion)))

            // Passing null removes the footer entirely when there is neither an available update
            // nor one in progress.
            section.fill(footer = if (!state.updateAvailable && !state.updateRunning) {
                null
            } else {
                {
                    if (state.updateRunning) {
                        Row(modifier = Modifier.heightIn(getUnit(3)), verticalAlignment = Alignment.CenterVertically) {
                            Loader {
                                // When no progress flow is present, the fallback text "Updating…"
                                // is shown instead of a percentage.
                                state.downloadingProgress?.let {
                                    val progress = it.collectAsState().value
                                    // Truncates rather than rounds, so a progress of 0.457 becomes
                                    // 45 and shows "45%".
                                    val progressInPercents = (progress * 100).toInt()
                                    Text(i18n.tr("Downloading update… ({{progressInPercents}}%)", "progressInPercents" to progressInPercents.toString()))
                                } ?: Text(i18n.tr("Updating…"))
                            }
                        }
                    } else {
                        // The same button downloads first and then installs, and the label is
                        // chosen by updateDownloaded.
                        Button(text = if (state.updateDownloaded) {
                            i18n.tr("Update")
                        } else {
                            i18n.tr("Download")
                        }, enabled = true, primary = true, onClick = {
                            statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                                setAction(FusEnums.UIAction.UPDATE)
                                setGenerator(FusEnums.UIGenerator.MOUSE)
                                withSelf(state.version)
                                source = FusEnums.UISource.TOOLBOX_SETTINGS
                            }
                            val result = model.update(false)
                            showUpdateDialog = result == SelfUpdateViewModel.UpdateResult.HasBlockers
                        })
                    }
                }
            }) {
                // Once loading ends, a null whatsNew leaves the body empty rather than showing the
                // no-content message.
                if (state.viewStateLoading) {
                    NoContent(i18n.tr("No information available"))
                } else {
                    state.whatsNew?.let {
                        WhatsNew(it)
                    }
                }

                // The dialog lives in the body content, so it is drawn only while this section is
                // composed.
                if (showUpdateDialog) {
                    RestartToUpdateDialog(
                        activeConnectionsCount = state.activeConnectionsCount,
                        nonIdleToolsCount = state.nonIdleToolsCount,
                        onRestart = {
                            showUpdateDialog = false
                            model.update(true)
                        },
                        onCancel = {
                            showUpdateDialog = false
                        }
                    )
                }
            }
        }
    }
}
