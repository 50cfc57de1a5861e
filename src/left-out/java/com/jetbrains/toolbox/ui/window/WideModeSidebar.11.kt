/*
 * Builds composable pieces of a sidebar entry. One wrapper re-provides the tooltip style so
 * tooltips inside it are placed at the cursor point, then hands its arguments on to the settings
 * item body. Another draws the settings icon at a given size. A third lays out a "Settings" label
 * beside a pill-shaped "Log in" badge. The badge's opacity comes from caller-owned state, and both
 * texts report overflow back to the caller: the label through a callback, the badge by writing
 * into a mutable state.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.ui.images.getUiImage
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import com.jetbrains.toolbox.ui.components.layout.views.MainMenuMetadata
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalTooltipStyle
import org.jetbrains.crystal.theme.body3

// Text colour used by the labels of sidebar items.
private val LocalSidebarItemTextColor = compositionLocalOf<Color> { Color.Unspecified }

/**
 * Only the placement of the current tooltip style is replaced; its other fields are kept by copy,
 * and the change reaches everything composed inside this wrapper.
 */
@Composable
private fun SettingsSidebarItemLambda1(
    modeSpec: SidebarModeSpec,
    menuMetadata: MainMenuMetadata,
    expandedState: MutableState<Boolean>,
    selfUpdateViewModel: SelfUpdateViewModel,
) {
    // A vertical offset of -4 units with no horizontal shift lifts the tooltip slightly above the
    // cursor point.
    val menuOffset = DpOffset(0.unit, (-4).unit)
    CompositionLocalProvider(LocalTooltipStyle provides LocalTooltipStyle.current.copy(placement = TooltipPlacement.CursorPoint(menuOffset))) {
        SettingsSidebarItemLambda1_0(modeSpec, menuMetadata, expandedState, selfUpdateViewModel)
    }
}

@Composable
private fun AnonymousAccountAnchorContentLambda4_0(labelSize: Dp) {
    Icon(getUiImage(GenericImageKeys.settings), null, labelSize)
}

/**
 * Both children align by baseline, so the badge text lines up with the label even though the badge
 * uses the smaller body3 style and extra padding.
 */
@Composable
private fun RowScope.AnonymousAccountAnchorContentLambda5_0(
    i18n: I18n,
    onLabelOverflow: (Boolean) -> Unit,
    loginLabelAlpha: State<Float>,
    loginBadgeHasVisualOverflow: MutableState<Boolean>,
) {
    TextWithOverflow(
        text = i18n.tr("Settings"),
        modifier = Modifier.alignByBaseline().testTag("JB_ANONYMOUS_MENU_ANCHOR_TEXT"),
        color = LocalSidebarItemTextColor.current,
        onOverflowChange = onLabelOverflow,
    )
    // The alpha is read from State during composition, so each change to it recomposes this badge.
    // At 0 the badge is invisible but still takes its layout space.
    Box(
        Modifier
            .alignByBaseline()
            .alpha(loginLabelAlpha.value)
            // A fully transparent badge is hidden from accessibility.
            .let { if (loginLabelAlpha.value == 0f) it.semantics { hideFromAccessibility() } else it }
            .background(CrystalPalette.Blues.primaryAccent.current, RoundedCornerShape(50))
            .heightIn(min = 15.dp)
            .padding(start = 0.75.unit, end = 0.75.unit, bottom = 1.dp),
        contentAlignment = Alignment.Center
    ) {
        // Clip cuts the text at the badge edge with no ellipsis. Whether it overflows is stored in
        // loginBadgeHasVisualOverflow so the caller can react.
        TextWithOverflow(
            text = i18n.tr("Log in"),
            modifier = Modifier.testTag("JB_ANONYMOUS_MENU_ANCHOR_BADGE_TEXT"),
            color = CrystalPalette.Grays.white93,
            overflow = TextOverflow.Clip,
            style = MaterialTheme.typography.body3,
            onOverflowChange = { loginBadgeHasVisualOverflow.value = it },
        )
    }
}
