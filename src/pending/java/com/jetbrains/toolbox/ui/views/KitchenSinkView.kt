package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.BasicTabSwitch
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.localEntityRendererHelper
import com.jetbrains.toolbox.ui.localSnackbarManager
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkTabEntity
import com.jetbrains.toolbox.ui.services.TrayIconManager
import org.jetbrains.crystal.TabSwitchItemTitleImpl

class KitchenSinkView(
    private val snackbarManager: SnackbarManager,
    private val toolViewManager: ToolViewManager,
    private val trayIconManager: TrayIconManager
) : UiRenderer<Screen.KitchenSink> {

    @Composable
    override fun render(data: Screen.KitchenSink) {
        // Everything rendered inside View, including every tab body, reads this snackbarManager
        // through localSnackbarManager.
        CompositionLocalProvider(
            localSnackbarManager provides snackbarManager
        ) {
            View(data) {
                val viewmodel = toolViewManager.kitchenSink()
                // The selection is a position in the combined tab list, not a tab identity. It
                // starts at 0, which is "Toolbox App", and survives recomposition through
                // remember.
                val selectedTabIndex = remember { mutableStateOf(0) }
                // This is not remembered, so the registered tabs are read again on every
                // recomposition of this block.
                val tabsFromRhizome = KitchenSinkTabEntity.all()

                // Built-in tabs first, then the tabs registered in rhizome
                val tabs = listOf(
                    TabSwitchItemTitleImpl("Toolbox App", closable = false, contentPadding = PaddingValues()) {
                        section.fill {
                            ToolboxAppComponents(viewmodel, trayIconManager = trayIconManager)
                        }
                    },
                    TabSwitchItemTitleImpl("Gateway", closable = false, contentPadding = PaddingValues()) {
                        section.fill {
                            GatewayComponents(viewmodel.dialogManager)
                        }
                    },
                    TabSwitchItemTitleImpl("Station", closable = false, contentPadding = PaddingValues()) {
                        section.fill {
                            StationComponents(viewmodel)
                        }
                    },
                    TabSwitchItemTitleImpl("IDE Services", closable = false, contentPadding = PaddingValues()) {
                        section.fill {
                            IdeServicesComponents(viewmodel)
                        }
                    },
                    TabSwitchItemTitleImpl("Utils", closable = false, contentPadding = PaddingValues()) {
                        section.fill {
                            UtilsComponents()
                        }
                    },
                    TabSwitchItemTitleImpl("Icons", closable = false, contentPadding = PaddingValues()) {
                        section.fill {
                            IconsComponents()
                        }
                    },
                    TabSwitchItemTitleImpl("Daemon", closable = false, contentPadding = PaddingValues()) {
                        section.fill {
                            DaemonComponents()
                        }
                    },
                ) + tabsFromRhizome.map { tab ->
                    TabSwitchItemTitleImpl(tab.name, closable = false, contentPadding = PaddingValues()) {
                        // Fill tabs get the whole section. Basic tabs get the padding stored on
                        // their own entity, since every tab passes zero contentPadding to the
                        // switch.
                        when (val type = tab.type) {
                            KitchenSinkTabEntity.Type.Fill -> section.fill {
                                // The renderer helper comes from the composition, so it must be
                                // provided by an ancestor of this view.
                                localEntityRendererHelper.current.renderDynamic(tab.content)
                            }

                            is KitchenSinkTabEntity.Type.Basic -> section.basic(type.paddingValues) {
                                localEntityRendererHelper.current.renderDynamic(tab.content)
                            }
                        }
                    }
                }
                // Every tab is created with closable = false, so the list changes only when the
                // registered tabs change.
                BasicTabSwitch(
                    tabs = tabs,
                    selectedTabIndex = selectedTabIndex.value,
                    onSelectItem = { index, _ -> selectedTabIndex.value = index },
                )
            }
        }
    }
}
