/*
 * Builds a page header: a title row with an optional icon, then a slot below it that holds either
 * a wrapping row of filters or a tab strip. Both public entry points hand their slot content to
 * one private scaffold, which stacks the title row above that content. The title column shows a
 * title line (text, an optional status pill and optional actions) and an optional description in
 * secondary text colour. A status badge is turned into colours by statusColors, and Badge.None
 * draws no pill.
 */
package com.jetbrains.toolbox.ui.page.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.page.models.PageIconSize
import com.jetbrains.toolbox.ui.page.spec.PageIconSpec
import com.jetbrains.toolbox.ui.page.spec.PageStatus
import com.jetbrains.toolbox.ui.page.spec.PageTitleSpec

import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Icon
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.decorations.roundShape
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/** Page title bar with an optional filters slot. */
@Composable
fun PageHeader(
    title: PageTitleSpec,
    modifier: Modifier = Modifier,
    icon: PageIconSpec? = null,
    description: (@Composable () -> Unit)? = null,
    filters: (@Composable FlowRowScope.() -> Unit)? = null,
) {
    // When filters is null the slot lambda emits nothing, so only the title row is shown.
    PageTitleBarScaffold(title, modifier, icon, description) {
        if (filters != null) FiltersControls(filters, Modifier.fillMaxWidth())
    }
}

/** Page title bar with horizontal tab navigation instead of a filters slot. */
@Composable
fun TabbedPageHeader(
    title: PageTitleSpec,
    tabs: List<TabModel>,
    selectedTabId: String,
    onSelectTab: (String, EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
    icon: PageIconSpec? = null,
    description: (@Composable () -> Unit)? = null,
) {
    // An empty tabs list throws IllegalArgumentException during composition instead of drawing an
    // empty strip.
    require(tabs.isNotEmpty()) { "TabbedPageHeader requires a non-empty tabs list; use PageHeader for pages without tabs" }
    PageTitleBarScaffold(title, modifier, icon, description) {
        // selectedTabId is passed to the strip as is, and tab selection events are forwarded
        // unchanged through onSelectTab.
        TabStrip(
            tabs = tabs,
            selectedId = selectedTabId,
            modifier = Modifier.fillMaxWidth(),
            onSelect = onSelectTab,
        )
    }
}

@Composable
private fun PageTitleBarScaffold(
    title: PageTitleSpec,
    modifier: Modifier = Modifier,
    icon: PageIconSpec? = null,
    description: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Stacks the title row above the slot content with a 1.5-unit gap; the modifier from the
    // caller is applied to this outer column.
    SpacedColumn(ControlsGap, modifier.fillMaxWidth()) {
        SpacedRow(IconGap, Modifier.fillMaxWidth()) {
            if (icon != null) PageIcon(icon)
            // The weight makes the title column take the width left after the icon, so a long
            // title wraps instead of pushing the icon out.
            TitleColumn(title, description, Modifier.weight(1f))
        }
        content()
    }
}

@Composable
private fun PageIcon(icon: PageIconSpec) {
    when (icon) {
        is PageIconSpec.Image -> {
            // The when must cover every PageIconSize value: Logo48 maps to 48 dp and Icon24 to 24
            // dp, and a new size will not compile until it is mapped here.
            val size = when (icon.size) {
                PageIconSize.Logo48 -> 48.dp
                PageIconSize.Icon24 -> 24.dp
            }
            Icon(icon.image, size = size)
        }

        is PageIconSpec.Custom -> icon.content()
    }
}

@Composable
private fun TitleColumn(
    title: PageTitleSpec,
    description: (@Composable () -> Unit)?,
    modifier: Modifier = Modifier,
) {
    SpacedColumn(DescriptionGap, modifier) {
        TitleLine(title)
        if (description != null) {
            // Text in the description that sets no colour of its own picks up the secondary text
            // colour from LocalContentColor.
            CompositionLocalProvider(
                LocalContentColor provides CrystalPalette.General.secondaryText.current,
                content = description,
            )
        }
    }
}

@Composable
private fun TitleLine(title: PageTitleSpec) {
    // A Custom title replaces the whole line, so it gets no built-in status pill or actions row.
    when (title) {
        is PageTitleSpec.Text -> TitleLine(title.text, title.status, title.actions)
        is PageTitleSpec.Custom -> title.content()
    }
}

@Composable
private fun TitleLine(
    title: LocalizableString,
    status: PageStatus?,
    actions: (@Composable RowScope.() -> Unit)?,
) {
    // The weighted inner row takes all spare width, which pushes the actions to the far end of the
    // line.
    SpacedRow(ActionsGap) {
        SpacedRow(StatusGap, Modifier.weight(1f), Alignment.CenterVertically) {
            TitleText(title)
            if (status != null) StatusIndicator(status)
        }
        if (actions != null) {
            // alignByBaseline lines the actions up with the title text, which also aligns by its
            // baseline in TitleText.
            SpacedRow(ActionGap, Modifier.alignByBaseline(), Alignment.CenterVertically) {
                actions()
            }
        }
    }
}

@Composable
private fun RowScope.TitleText(
    text: LocalizableString,
    modifier: Modifier = Modifier,
) {
    // Reading LocalI18n here means the title is localized again whenever the provided I18n
    // changes.
    val i18n = LocalI18n.current
    val titleText = localize(text, i18n)
    // The title is capped at three lines, and the third line ends with an ellipsis when the text
    // is longer.
    TextWithOverflow(
        titleText,
        titleText,
        modifier.alignByBaseline(),
        fontWeight = FontWeight.SemiBold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 3,
        style = MaterialTheme.typography.h2,
    )
}

@Composable
private fun FiltersControls(
    filters: @Composable FlowRowScope.() -> Unit,
    modifier: Modifier = Modifier,
) {
    // The Box lets the baseline be drawn over the bottom edge, and the FlowRow's bottom padding
    // keeps the filters clear of it.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // Filters wrap onto new lines when they run out of width, with 1.5-unit gaps both between
        // items and between lines.
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(bottom = ContentControlsBaselineGap),
            horizontalArrangement = Arrangement.spacedBy(FilterGap),
            verticalArrangement = Arrangement.spacedBy(FilterGap),
            content = filters,
        )
        // Baseline drawn along the bottom edge, below the filters row.
        ContentControlsBaseline(Modifier.align(Alignment.BottomCenter))
    }
}

@Composable
private fun StatusIndicator(status: PageStatus) {
    // An Indicator with a null label still shows the pill, but with only the dot or loader.
    when (status) {
        is PageStatus.Custom -> status.content()
        is PageStatus.Indicator -> StatusPill(
            badge = status.badge,
            label = status.label?.let { localize(it, LocalI18n.current) },
        )
    }
}

@Composable
private fun StatusPill(
    badge: Badge,
    label: String?,
) {
    // Badge.None has no colours, so the function returns early and draws nothing.
    val colors = statusColors(badge) ?: return
    val shape = roundShape
    Row(
        modifier = Modifier
            .background(colors.background.current, shape)
            .padding(horizontal = PillHorizontalPadding, vertical = PillVerticalPadding),
        horizontalArrangement = Arrangement.spacedBy(PillGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A Progress badge shows an animated loader in place of the coloured dot, at the same 8 dp
        // size.
        if (badge == Badge.Progress) {
            Loader(size = StatusDotSize)
        } else {
            Box(
                Modifier
                    .size(StatusDotSize)
                    .background(colors.accent.current, shape),
            )
        }
        if (label != null) {
            Text(
                text = label,
                color = colors.text.current,
                style = MaterialTheme.typography.body2,
            )
        }
    }
}

/**
 * Maps each badge to an accent colour for the dot, a text colour for the label and a pill
 * background; returning null means no pill is drawn.
 */
private fun statusColors(badge: Badge): StatusColors? = when (badge) {
    Badge.None -> null
    Badge.Active -> StatusColors(
        accent = CrystalPalette.Statuses.green,
        text = CrystalPalette.Statuses.greenText,
        background = CrystalPalette.Statuses.greenBackground,
    )

    Badge.Error -> StatusColors(
        accent = CrystalPalette.Statuses.red,
        text = CrystalPalette.Statuses.redText,
        background = CrystalPalette.Statuses.redBackground,
    )

    Badge.Warning -> StatusColors(
        accent = CrystalPalette.Statuses.yellow,
        text = CrystalPalette.Statuses.yellowText,
        background = CrystalPalette.Statuses.yellowBackground,
    )

    // The Notification background is the primary accent at 20% alpha, made separately from its
    // light and dark variants.
    Badge.Notification -> StatusColors(
        accent = CrystalPalette.Blues.primaryAccent,
        text = CrystalPalette.Blues.secondaryAccent,
        background = ThemeColor(
            CrystalPalette.Blues.primaryAccent.light.copy(alpha = 0.20f),
            CrystalPalette.Blues.primaryAccent.dark.copy(alpha = 0.20f),
        ),
    )

    Badge.Progress -> StatusColors(
        accent = CrystalPalette.General.secondaryText,
        text = CrystalPalette.General.secondaryText,
        background = CrystalPalette.General.secondaryBackground,
    )
}

/**
 * The gaps and paddings use the project's unit extension, while the status dot size is set
 * directly in dp.
 */
private val IconGap = 1.5.unit
private val StatusGap = 1.unit
private val ActionGap = 1.unit
private val ActionsGap = 1.unit
private val DescriptionGap = .75.unit
private val FilterGap = 1.5.unit
private val ControlsGap = 1.5.unit
private val PillHorizontalPadding = 1.unit
private val PillVerticalPadding = .5.unit
private val PillGap = .5.unit
private val StatusDotSize = 8.dp
