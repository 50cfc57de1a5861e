/*
 * Renders a page whose title and form fields come from the page view model's wrapper, inside a
 * form and a view painted with the provider's background colors. Each value is collected as
 * Compose state, so a change in the title, fields, busy flag or provider state recomposes the
 * page. The fields are drawn in an island that gets an animated border while the form reports it
 * is busy. The island color is passed down through a composition local, so components inside read
 * it without a parameter.
 */
@file:JvmName("GatewayUiPageKt")

package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.api.ui.components.CallToActionField
import com.jetbrains.toolbox.api.ui.components.RowGroup
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalShowBackgroundEffects
import com.jetbrains.toolbox.ui.asCrystalThemeColor
import com.jetbrains.toolbox.ui.components.layout.views.GatewayView
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import com.jetbrains.toolbox.ui.components.gateway.Island
import org.jetbrains.crystal.islandCornerRadius
import com.jetbrains.toolbox.ui.components.gateway.LocalIslandColor
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.animations.animatedBorder
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * contentModifier is applied only to the GatewayView, not to the outer form or the island.
 */
@Composable
fun GatewayUiPage(
    viewModel: GatewayUiPageViewModel,
    devEnvironmentProviderViewModel: DevEnvironmentProviderViewModel,
    contentModifier: Modifier = Modifier
) {
    val pageWrapper = viewModel.pageWrapper
    GatewayUiForm {
        // These collections run inside the form's content lambda, so each subscription lasts as
        // long as that content stays in composition.
        val providerViewState by devEnvironmentProviderViewModel.state.collectAsState()
        val viewTitle by pageWrapper.title.collectAsState()
        // The island takes the provider's colors only when background effects are shown
        val islandColor = if (LocalShowBackgroundEffects.current) {
            listOf(
                LocalIslandColor provides providerViewState.islandColors.asCrystalThemeColor()
            )
        } else {
            emptyList()
        }

        val fields by pageWrapper.fields.collectAsState()
        val isBusy by viewModel.pageWrapper.form.isBusy().collectAsState()

        // Spreading an empty array provides nothing, so LocalIslandColor keeps whatever value it
        // already has above this point.
        CompositionLocalProvider(*islandColor.toTypedArray()) {
            GatewayView(
                title = ViewTitle(title = viewTitle),
                backgroundColors = providerViewState.backgroundColors,
                modifier = contentModifier
            ) {
                Island(
                    modifier = Modifier
                        .fillMaxSize()
                        .let {
                            // A change in the busy flag recomposes this modifier chain, adding or
                            // removing the border without touching the fields.
                            if (isBusy) {
                                it.animatedBorder(islandCornerRadius)
                            } else {
                                it
                            }
                        },
                    padding = PaddingValues(
                        start = 2.5.unit,
                        top = 1.unit,
                        end = 0.unit,
                        bottom = 1.unit
                    )
                ) {
                    // Fields appear in list order, and an empty list leaves the island empty while
                    // it still fills the available size.
                    fields.forEach { field ->
                        GatewayUiFormField(field = field)
                    }
                }
            }
        }
    }
}
