/*
 * Deprecated Compose scaffolds that stack a title header, a body that takes the remaining height
 * and an optional animated footer in a Column. ViewTitleEffect, and in the Gateway variants
 * DefaultGradientBackgroundEffect, are composed after that column as siblings. ViewOld reads the
 * navigator's current screen state and wide mode to decide whether the header gets a back link.
 * GatewayView delegates to ViewOld and adds the background. The Island variants wrap body and
 * footer in an Island, so the footer sits inside the card. ViewTopSpacer reserves header height
 * and becomes a pointer-forwarding area when a native header bridge exists.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOut
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.forwardPointerEventsToNative
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.app.desktop.compose.LocalNativeWindowHeaderBridge
import com.jetbrains.toolbox.desktop.window.NativeWindowHeaderBridge
import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.platform.ui.theme.unknownBackgroundColors
import com.jetbrains.toolbox.ui.components.DefaultGradientBackgroundEffect
import com.jetbrains.toolbox.ui.localWideMode
import com.jetbrains.toolbox.ui.navigation.localNavigator
import com.jetbrains.toolbox.ui.window.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.window.APP_VERTICAL_PADDING

import com.jetbrains.toolbox.ui.components.gateway.Island
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.animations.fastEnterTransition
import org.jetbrains.crystal.animations.fastExitTransition
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.focusClearer

/**
 * One unit on start, end and bottom. The top is left at zero, so content starts directly under
 * whatever is composed above it.
 */
val DefaultViewContentPaddings = PaddingValues(start = getUnit(1), end = getUnit(1), bottom = getUnit(1))

@Deprecated(message = "Use View instead. Probably, you don't need View at all. See its usage in ToolboxUi.kt.", ReplaceWith("View"))
@Composable
fun IslandView(
    viewTitle: ViewTitle,
    modifier: Modifier = Modifier,
    contentModifier: Modifier = Modifier,
    backLink: @Composable () -> Unit = { NavigateBackLink() },
    footerVisible: Boolean = true,
    footerContent: (@Composable () -> Unit)? = null,
    onFooterAnimationEnd: ((visible: Boolean) -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The caller's modifier is applied to the outer column, so size and placement constraints
    // cover the header as well as the body.
    Column(modifier.focusClearer()) {
        ViewDetailHeader(viewTitle, backLink = backLink)
        // weight(1f) gives the island all height left after the header. The footer is passed as
        // the trailing lambda and is laid out inside the island, not below it.
        IslandViewBody(contentModifier.weight(1f), content = content) {
            IslandViewFooter(
                visible = footerVisible,
                onAnimationEnd = onFooterAnimationEnd,
                content = footerContent,
            )
        }
    }

    // This is composed outside the Column, so it adds no child to that layout and runs with the
    // current viewTitle on each recomposition.
    ViewTitleEffect(viewTitle)
}

@Deprecated(message = "Use View instead. Probably, you don't need View at all. See its usage in ToolboxUi.kt.", ReplaceWith("View"))
@Composable
fun ViewOld(
    viewTitle: ViewTitle,
    modifier: Modifier = Modifier,
    footerModifier: Modifier = Modifier,
    footerVisible: Boolean = true,
    footerPaddings: PaddingValues = DefaultViewFooterPaddings,
    footerContent: (@Composable () -> Unit)? = null,
    onFooterAnimationEnd: ((visible: Boolean) -> Unit)? = null,
    contentModifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The second current is a state holder on the navigator. collectAsState subscribes to it, so
    // this view recomposes whenever the current screen changes.
    val screen by localNavigator.current.current.collectAsState()
    Column(modifier.focusClearer()) {
        val wideMode = localWideMode.current
        // A back link is given only when the screen allows navigation and the window is not in
        // wide mode. For example, allowNavigation true with wideMode true yields null, and the
        // header gets no back link.
        ViewDetailHeader(
            viewTitle, backLink = if (screen.allowNavigation && !wideMode) ({ NavigateBackLink() }) else null,
        )
        // The empty PaddingValues means the body adds no padding of its own. The weighted body is
        // measured after the unweighted header and footer, so it gets only the height they leave.
        ViewBody(PaddingValues(), contentModifier.weight(1f), content)

        // When footerContent is null, no footer is composed at all. footerVisible only animates a
        // footer that exists.
        if (footerContent != null) {
            ViewFooter(
                footerModifier.padding(footerPaddings),
                visible = footerVisible,
                onAnimationEnd = onFooterAnimationEnd,
                content = footerContent,
            )
        }
    }

    ViewTitleEffect(viewTitle)
}

@Deprecated(message = "Use View instead. Probably, you don't need View at all. See its usage in ToolboxUi.kt.", ReplaceWith("View"))
@Composable
fun GatewayView(
    viewTitle: ViewTitle,
    modifier: Modifier = Modifier,
    backgroundColors: BackgroundColors,
    footerModifier: Modifier = Modifier,
    footerVisible: Boolean = true,
    footerPaddings: PaddingValues = GatewayViewFooterPaddings,
    footerContent: (@Composable () -> Unit)? = null,
    onFooterAnimationEnd: ((visible: Boolean) -> Unit)? = null,
    contentModifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // The arguments are positional, so they must stay in ViewOld's parameter order. The footer
    // padding default here is GatewayViewFooterPaddings rather than ViewOld's default.
    ViewOld(viewTitle, modifier, footerModifier, footerVisible, footerPaddings, footerContent, onFooterAnimationEnd, contentModifier, content)
    DefaultGradientBackgroundEffect(backgroundColors)
}

@Deprecated(message = "Use View instead. Probably, you don't need View at all. See its usage in ToolboxUi.kt.", ReplaceWith("View"))
@Composable
fun GatewayViewWithMainHeader(
    viewTitle: ViewTitle,
    backgroundColors: BackgroundColors,
    contentModifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {

    Column {
        // The top-level header appears only in narrow mode. In wide mode the body starts at the
        // top of the column.
        if (!localWideMode.current) {
            ViewTopLevelHeader()
        }
        ViewBody(PaddingValues(), contentModifier.weight(1f), content)
    }

    ViewTitleEffect(viewTitle)
    DefaultGradientBackgroundEffect(backgroundColors)
}

@Deprecated(message = "Use View instead. Probably, you don't need View at all. See its usage in ToolboxUi.kt.", ReplaceWith("View"))
@Composable
fun GatewayViewHeadless(
    backgroundColors: BackgroundColors = unknownBackgroundColors,
    contentPaddings: PaddingValues = PaddingValues(getUnit(1)),
    content: @Composable ColumnScope.() -> Unit
) {
    // No modifier is passed, so the body is not weighted and takes only the height its content
    // needs.
    ViewBody(contentPaddings, content = content)
    DefaultGradientBackgroundEffect(backgroundColors)
}

@Composable
fun ViewTopSpacer() {
    // In wide mode nothing is emitted, so no vertical space is reserved.
    if (localWideMode.current) {
        return
    }

    val headerBridge = LocalNativeWindowHeaderBridge.current
    // Uses the bridge's height in dp when a bridge is present, for example a height of 40 gives
    // 40.dp. Otherwise it falls back to APP_VERTICAL_PADDING.
    val headerHeight = headerBridge?.height?.dp ?: APP_VERTICAL_PADDING
    val modifier = Modifier.background(Color.Transparent).height(headerHeight).fillMaxWidth()
    // let returns the Unit result of the composable, which is non-null, so the Spacer branch runs
    // only when headerBridge is null.
    headerBridge?.let {
        NativeWindowDraggableArea(it, modifier)
    } ?: Spacer(modifier)
}

@Composable
fun NativeWindowDraggableArea(nativeHeaderBridge: NativeWindowHeaderBridge, modifier: Modifier = Modifier) {
    // Pointer events that land on this box are forwarded to the native header bridge instead of
    // being handled only by Compose.
    Box(modifier.forwardPointerEventsToNative(nativeHeaderBridge))
}

@Deprecated(message = "Use View instead. Probably, you don't need View at all. See its usage in ToolboxUi.kt.")
@Composable
fun IslandViewFooter(
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    delimeterPaddings: PaddingValues = PaddingValues(horizontal = getUnit(2.5)),
    onAnimationEnd: ((visible: Boolean) -> Unit)? = null,
    contentPaddings: PaddingValues = PaddingValues(getUnit(2.5)),
    content: @Composable (() -> Unit)? = null
) {
    // The footer shows only when visible is true and content exists. The lambda { it } offsets the
    // slide by the footer's full height, so it enters from below while expanding and fading in,
    // and exit reverses this. Every part uses fastTween with FastOutLinearInEasing.
    FastFadeInOut(
        visible && content != null,
        enter = slideInVertically(fastTween(easing = FastOutLinearInEasing)) { it } +
                expandVertically(fastTween(easing = FastOutLinearInEasing)) +
                fadeIn(fastTween(easing = FastOutLinearInEasing)),
        exit = slideOutVertically(fastTween(easing = FastOutLinearInEasing)) { it } +
                shrinkVertically(fastTween(easing = FastOutLinearInEasing)) +
                fadeOut(fastTween(easing = FastOutLinearInEasing)),
        onAnimationEnd = onAnimationEnd,
    ) {
        // The visibility flag does not narrow content's nullable type inside this lambda, so the
        // explicit check is needed before invoking it.
        if (content != null) {
            // body2 becomes the default text style for footer content that does not set its own
            // style.
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography.body2
            ) {
                Column(modifier) {
                    ViewSeparator(delimeterPaddings)
                    Box(Modifier.padding(contentPaddings)) {
                        content()
                    }
                }
            }
        }
    }
}

@Deprecated(message = "Use View instead. Probably, you don't need View at all. See its usage in ToolboxUi.kt.")
@Composable
fun ViewFooter(
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    delimeterPaddings: PaddingValues = PaddingValues(),
    onAnimationEnd: ((visible: Boolean) -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The slide starts at IntOffset(0, height), one full footer height below its final place, and
    // combines with the shared fast fade transitions.
    val enter = fastEnterTransition + slideIn(defaultTween()) { IntOffset(0, it.height) }
    val exit = fastExitTransition + slideOut(defaultTween()) { IntOffset(0, it.height) }
    FastFadeInOut(
        visible = visible,
        enter = enter,
        exit = exit,
        onAnimationEnd = onAnimationEnd,
    ) {
        CompositionLocalProvider(
            LocalTextStyle provides MaterialTheme.typography.body2
        ) {
            Column {
                ViewSeparator(delimeterPaddings)
                // The caller's modifier, which carries footerPaddings from ViewOld, applies only
                // to the content row, so the separator is not inset by it.
                Row(
                    modifier = modifier,
                    content = { content() }
                )
            }
        }
    }
}

/**
 * Horizontal padding uses the app's horizontal constant, and vertical padding uses the app's
 * vertical constant.
 */
private val DefaultViewFooterPaddings = PaddingValues(APP_HORIZONTAL_PADDING, APP_VERTICAL_PADDING)

private val GatewayViewFooterPaddings = PaddingValues(getUnit(1), getUnit(1))

@Deprecated(message = "Use View instead. Probably, you don't need View at all. See its usage in ToolboxUi.kt.")
@Composable
fun IslandViewBodyLayout(content: @Composable () -> Unit, footer: @Composable () -> Unit) {
    Column {
        // weight(1f) makes the content box fill the height the footer leaves, and
        // animateContentSize animates changes to that box's size.
        Box(Modifier.animateContentSize().weight(1f)) {
            content()
        }
        footer()
    }
}

@Deprecated(message = "Use View instead. Probably, you don't need View at all. See its usage in ToolboxUi.kt.")
@Composable
fun IslandViewBody(modifier: Modifier, content: @Composable () -> Unit, footer: @Composable () -> Unit) {
    // The island gets zero padding, so spacing comes from the layout inside it, such as the
    // separator and content paddings of IslandViewFooter.
    Island(modifier, PaddingValues()) {
        IslandViewBodyLayout(content = content, footer)
    }
}

@Deprecated(message = "Use View instead. Probably, you don't need View at all. See its usage in ToolboxUi.kt.")
@Composable
fun ViewBody(
    paddingValues: PaddingValues,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // The padding is chained after the caller's modifier, so it sits inside any weight or size
    // that the modifier sets.
    Column(modifier.padding(paddingValues)) {
        content()
    }
}
