/*
 * Draws a set of labelled status badges with Compose, each built on Badge or InfoBadge with
 * colours from BadgeColors and text localized through localI18n. Free, Licensed and Fallback all
 * go through LicenseBadge, which shades its background while the pointer is over it and opens a
 * fixed URL on a primary mouse click. It also logs a usage statistic when it is given an event.
 * UnifiedProduct instead puts its badge inside ContextHelp, whose tooltip text may hold links
 * opened through the URI handler. New and Unmanaged draw fixed colours and have no click handling.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.onClick
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import com.jetbrains.fus.reporting.schema.VarargEventId
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.localStatisticsManager
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

object StandardBadges {
    /**
     * The caller's modifier is chained after the fixed test tag, so callers can add to the tag but
     * not remove it.
     */
    @Composable
    fun New(modifier: Modifier = Modifier) {
        Badge(
            BadgeColors.Content.White.current,
            BadgeColors.Background.Pink.current,
            Modifier.testTag("New").then(modifier)
        ) {
            BadgeText(localI18n.current.tr("New"))
        }
    }

    /**
     * Shared body of the license-style badges; callers differ only in texts, URL, test tag and
     * whether a statistics event is logged.
     */
    @Composable
    private fun LicenseBadge(
        text: LocalizableString,
        hoverText: LocalizableString,
        url: String,
        textTheme: ThemeColor,
        backgroundTheme: ThemeColor,
        testTag: String,
        fusEvent: VarargEventId<FusFieldDescriptions.UIToolAction>?,
        fusContext: FusFieldDescriptions.UIToolAction.() -> Unit,
        modifier: Modifier,
    ) {
        val i18n = localI18n.current
        val uriHandler = LocalUriHandler.current
        val statisticsManager = localStatisticsManager.current
        // Remembered so the hover flag survives recomposition; the hoverable modifier below is
        // what sets and clears it.
        var isHovered by remember { mutableStateOf(false) }
        // While hovered, the hover colour is layered over the theme background with compositeOver,
        // so the badge keeps its own hue as far as the hover colour is translucent.
        val background =
            if (!isHovered) backgroundTheme.current else CrystalPalette.General.hover.current.compositeOver(backgroundTheme.current)
        // Modifier order is hover tracking, test tag, click handler, then the caller's modifier
        // appended last.
        InfoBadge(
            contentColor = textTheme.current,
            backgroundColor = background,
            tooltipText = hoverText.localize(i18n),
            modifier = Modifier.hoverable(
                onEnter = { isHovered = true },
                onExit = { isHovered = false }
            ).testTag(testTag).onClick(
                matcher = PointerMatcher.mouse(PointerButton.Primary),
                onClick = {
                    uriHandler.openUri(url)
                    val logger = statisticsManager.logger
                    fusEvent?.let {
                        // Skipped entirely when fusEvent is null, as for Licensed and Fallback,
                        // which then only open their URL.
                        logger.logVararg(it) {
                            setAction(FusEnums.UIAction.OPEN)
                            setGenerator(FusEnums.UIGenerator.MOUSE)
                            // Runs after action and generator are set, so a caller's context can
                            // add fields or overwrite those two.
                            fusContext()
                        }
                    }
                },
            ).then(modifier),
            content = { BadgeText(text.localize(i18n)) },
        )
    }

    /**
     * The only badge here that passes a statistics event; fusContext defaults to adding nothing.
     */
    @Composable
    fun Free(
        fusContext: FusFieldDescriptions.UIToolAction.() -> Unit = { },
        modifier: Modifier = Modifier,
    ) {
        LicenseBadge(
            text = trl("Free non-commercial use"),
            hoverText = trl("This IDE is free to use for non-commercial purposes"),
            url = "https://jb.gg/license-non-commercial",
            textTheme = BadgeColors.Content.Green,
            backgroundTheme = BadgeColors.Background.Green,
            testTag = "Non-commercial: free",
            fusEvent = Fus.Counters.UI.freeNonCommercialUse,
            fusContext = fusContext,
            modifier = modifier,
        )
    }

    /**
     * The caller's modifier goes to the inner Badge, not to ContextHelp, and no test tag is added.
     */
    @Composable
    fun UnifiedProduct(
        modifier: Modifier = Modifier,
        tooltipText: String,
    ) {
        val i18n = localI18n.current
        val uriHandler = LocalUriHandler.current
        var isHovered by remember { mutableStateOf(false) }
        val background =
            if (!isHovered) BadgeColors.Background.Green.current else CrystalPalette.General.hover.current.compositeOver(
                BadgeColors.Background.Green.current
            )
        // ContextHelp reports open and dismiss requests through these callbacks, and this flag is
        // what actually shows or hides it.
        var isContextMenuVisible by remember { mutableStateOf(false) }
        // The link callback in the tooltip is remembered per uriHandler, so it is only rebuilt
        // when the handler changes.
        ContextHelp(
            expanded = isContextMenuVisible,
            onOpenRequest = { isContextMenuVisible = true },
            onDismissRequest = { isContextMenuVisible = false },
            tooltip = {
                val onUriClick = remember(uriHandler) { uriHandler::openUri }
                TaggedText(
                    text = tooltipText,
                    onLinkClick = onUriClick,
                )
            },
            anchor = {
                Badge(
                    BadgeColors.Content.Green.current,
                    background,
                    modifier,
                ) {
                    BadgeText(i18n.tr("Unified product"))
                }
            },
        )
    }

    /**
     * Same green styling and URL as Fallback; no statistics event is logged on click.
     */
    @Composable
    fun Licensed(
        modifier: Modifier = Modifier,
    ) {
        LicenseBadge(
            text = trl("Licensed"),
            hoverText = trl("This IDE has a valid commercial license"),
            url = "https://account.jetbrains.com/licenses",
            textTheme = BadgeColors.Content.Green,
            backgroundTheme = BadgeColors.Background.Green,
            testTag = "Licensed",
            fusEvent = null,
            fusContext = { },
            modifier = modifier,
        )
    }

    /**
     * Gray, tooltip only: unlike the license badges it has no hover shading, no click and no URL.
     */
    @Composable
    fun Unmanaged(
        modifier: Modifier = Modifier,
    ) {
        val i18n = localI18n.current
        InfoBadge(
            tooltipText = i18n.tr("This IDE instance is not managed by IDE Services"),
            modifier = Modifier.testTag("Unmanaged").then(modifier),
            content = { BadgeText(i18n.tr("Unmanaged")) },
            backgroundColor = BadgeColors.Background.Gray.current,
            contentColor = BadgeColors.Content.Gray.current,
        )
    }

    /**
     * Identical to Licensed apart from its texts and test tag.
     */
    @Composable
    fun Fallback(
        modifier: Modifier = Modifier,
    ) {
        LicenseBadge(
            text = trl("Fallback"),
            hoverText = trl("This tool is covered by a fallback license"),
            url = "https://account.jetbrains.com/licenses",
            textTheme = BadgeColors.Content.Green,
            backgroundTheme = BadgeColors.Background.Green,
            testTag = "Fallback",
            fusEvent = null,
            fusContext = { },
            modifier = modifier,
        )
    }
}
