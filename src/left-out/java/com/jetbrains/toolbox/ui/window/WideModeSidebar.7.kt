/*
 * Builds the parts of the wide-mode sidebar: a wrapper that shows or hides content by fading and
 * changing its width, a scrollable list of navigation items, and a settings slot. The scrollable
 * list writes its measured height into a caller-owned MutableState each time it is laid out, so
 * the caller can read it. Item order is fixed: Recents, the entities placed after Recents, a
 * separator, and Tools. When plugin integration is enabled, the Connections group and a Plugins
 * item follow.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.ui.images.uiImage
import com.jetbrains.toolbox.ui.LocalPluginsIntegrationEnabled
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.sidebar.SidebarItemEntity
import com.jetbrains.toolbox.ui.views.sidebarAnimationSpec
import com.jetbrains.toolbox.viewmodel.ProvidersListViewModel
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Gap drawn between sidebar items by VerticalZebra below.
 */
private val SidebarGap = 1.unit

/**
 * With animated false, both specs become snap(), so the item appears or disappears at once. Fade
 * and width always use the same kind of spec, so instant and animated modes never mix.
 */
@Composable
private fun HorizontalExpandShrink(
    visible: Boolean,
    animated: Boolean,
    content: @Composable() (AnimatedVisibilityScope.() -> Unit),
) {
    val alphaSpec: FiniteAnimationSpec<Float> =
        if (animated) sidebarAnimationSpec<Float>() else snap()
    val sizeSpec: FiniteAnimationSpec<IntSize> =
        if (animated) sidebarAnimationSpec<IntSize>() else snap()

    FadeInOut(
        visible = visible,
        enter = fadeIn(alphaSpec) + expandHorizontally(sizeSpec),
        exit = fadeOut(alphaSpec) + shrinkHorizontally(sizeSpec),
        content = content,
    )
}

/**
 * Stores the raw laid-out height in pixels with no padding added, unlike the callback in
 * WideModeSidebarScrollContent.
 */
private fun onScrollableHeightPositioned(
    scrollableHeight: MutableState<Float>,
    it: LayoutCoordinates
) {
    scrollableHeight.value = it.size.height.toFloat()
}

@Composable
private fun WideModeSidebarScrollContent(
    scrollState: ScrollState,
    sidebarStartPadding: Dp,
    scrollViewTopPadding: Dp,
    scrollViewEndPadding: Dp,
    scrollableContentHeight: MutableState<Float>,
    i18n: I18n,
    providersListViewModel: ProvidersListViewModel,
) {
    val density = LocalDensity.current
    // The lambda is rebuilt only when density or top padding changes. onGloballyPositioned comes
    // after padding, so it reports the size inside the padding, and the top padding is added back.
    // For example, 400 px of content with 8 dp top padding at density 2 stores 416.
    val onPositioned = remember(density, scrollViewTopPadding) {
        { coordinates: LayoutCoordinates ->
            scrollableContentHeight.value = coordinates.size.height.toFloat() +
                    with(density) { scrollViewTopPadding.toPx() }
        }
    }
    // verticalScroll comes before padding, so the padding scrolls together with the items.
    VerticalZebra(
        modifier = Modifier
            .verticalScroll(scrollState)
            .padding(
                start = sidebarStartPadding,
                top = scrollViewTopPadding,
                end = scrollViewEndPadding,
            )
            .onGloballyPositioned(onPositioned),
        zebraHeight = SidebarGap
    ) {
        SidebarItem(
            text = i18n.tr("Recents"),
            iconSource = GenericImageKeys.running.uiImage,
            screen = Screen.Recents,
        )

        // Sorting by text gives these entries alphabetical order whatever order entities() returns
        // them in. Each one is wrapped in Screen.RhizomeBacked.
        SidebarItemEntity.entities(SidebarItemEntity.PositionToDisplay.AfterRecents)
            .sortedBy { it.text }
            .forEach { sidebarItemEntity ->
                SidebarItem(
                    text = sidebarItemEntity.text,
                    iconSource = sidebarItemEntity.iconSource,
                    screen = Screen.RhizomeBacked(sidebarItemEntity.screen),
                )
            }

        SidebarSeparator()

        SidebarItem(
            text = i18n.tr("Tools"),
            iconSource = GenericImageKeys.local.uiImage,
            screen = Screen.Main,
        )

        // Everything after Tools depends on this CompositionLocal, so none of it appears when it
        // is false.
        if (LocalPluginsIntegrationEnabled.current) {
            // Collecting the flow as state recomposes this block whenever the provider list
            // changes.
            val providers by providersListViewModel.state.collectAsState()
            // With no providers, only the Connections header and its entries are skipped. The
            // separator and the Plugins item are still shown.
            if (providers.isNotEmpty()) {
                SidebarSeparator(text = i18n.tr("Connections"))
                providers.forEach { entity ->
                    SidebarItem(
                        text = entity.description,
                        iconSource = entity.icon?.uiImage,
                        screen = Screen.GatewayProvider(entity.providerId),
                    )
                }
            }

            SidebarSeparator()

            SidebarItem(
                text = i18n.tr("Plugins"),
                iconSource = GenericImageKeys.plugin.uiImage,
                screen = Screen.GatewayPlugins,
            )
        }
    }
}

/**
 * The ColumnScope receiver means this can only be called inside a Column. It passes both view
 * models straight to SettingsSidebarItem.
 */
@Composable
private fun ColumnScope.WideModeSidebarSettingsContent(
    selfUpdateViewModel: SelfUpdateViewModel,
    mainMenuViewModel: MainMenuViewModel,
) {
    SettingsSidebarItem(
        selfUpdateViewModel = selfUpdateViewModel,
        mainMenuViewModel = mainMenuViewModel,
    )
}
