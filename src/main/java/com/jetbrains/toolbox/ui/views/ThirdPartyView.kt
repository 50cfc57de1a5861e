/*
 * Renders the third-party libraries screen in two layouts from the same view model state. The
 * narrow layout puts the library list in a scrollable mixed section of the shared View frame, and
 * the wide one hands the list to a dedicated page.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.wide.ThirdPartyPage
import com.jetbrains.toolbox.viewmodel.dependencies.ThirdPartyLibrariesViewModel

class ThirdPartyView(
    private val thirdPartyLibrariesViewModel: ThirdPartyLibrariesViewModel,
) : UiRenderer<Screen.ThirdParty> {

    @Composable
    override fun render(data: Screen.ThirdParty) {
        View(
            screen = data
        ) {
            scrollableArea {
                section.mixed {
                    ThirdPartySoftwareList(thirdPartyLibrariesViewModel.state.thirdPartyLibraries)
                }
            }
        }
    }

    /**
     * The wide layout skips the View frame, so ThirdPartyPage has to lay out and scroll the list
     * itself.
     */
    @Composable
    override fun renderWide(data: Screen.ThirdParty) {
        ThirdPartyPage(
            thirdPartyLibrariesViewModel.state.thirdPartyLibraries
        )
    }
}
