/*
 * Builds a page header as a Compose layout. An outer Stack holds a header row and, below it, a
 * controls band. The header row has an optional icon and a title column, and the title column has
 * the title line and an optional description. The title line holds the title with an optional
 * status and optional actions. The band shows either a tab strip or filter controls, picked by
 * ContentControlsBand. Status pills get their colours from statusColors, which maps each Badge to
 * accent, text and background colours, or to null to hide the pill.
 */
package com.jetbrains.toolbox.ui.layout.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.layout.models.PageIconSize
import com.jetbrains.toolbox.ui.layout.spec.PageFiltersSlot
import com.jetbrains.toolbox.ui.layout.spec.PageIconSpec
import com.jetbrains.toolbox.ui.layout.spec.PageStatus
import com.jetbrains.toolbox.ui.layout.spec.PageTitleBarSpec
import org.jetbrains.crystal.Icon
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.decorations.roundShape
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Renders the page-level title stack: icon, title line, description, tabs.
 */
@Composable
fun PageTitleBar(
    spec: PageTitleBarSpec,
    modifier: Modifier = Modifier,
    tabs: List<TabModel> = emptyList(),
    selectedTabId: String? = null,
    onSelectTab: ((String) -> Unit)? = {},
) {
    // ControlsGap separates the header row from the controls band. The band is still composed when
    // it renders nothing, but then it shows no content.
    Stack(
        modifier = modifier.fillMaxWidth(),
        gap = ControlsGap
    ) {

        Bar(
            modifier = Modifier.fillMaxWidth(),
            gap = IconGap,
            alignment = Alignment.CenterVertically
        ) {

            // With no icon, the title column starts at the row's leading edge and IconGap is not
            // used.
            spec.icon?.let { PageIcon(it) }

            // The weight of 1f lets the title column take all the width the icon leaves, so the
            // title line can spread its actions to the far end.
            TitleColumn(spec, Modifier.weight(1f))

        }

        ContentControlsBand(spec, tabs, selectedTabId, onSelectTab = onSelectTab)

    }

}

@Composable
private fun PageIcon(icon: PageIconSpec) {
    Icon(
        icon = icon.image,
        contentDescription = null,
        overrideSize = when (icon.size) {
            // The size comes from an exhaustive mapping: Logo48 gives 48.dp and Icon24 gives
            // 24.dp, overriding the image's own size.
            PageIconSize.Logo48 -> 48.dp
            PageIconSize.Icon24 -> 24.dp
        }
    )

}

@Composable
private fun TitleColumn(spec: PageTitleBarSpec, modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current
    Stack(
        modifier = modifier,
        gap = DescriptionGap
    ) {

        TitleLine(spec)
        // The description is localized with the i18n captured above. It uses the secondary text
        // colour, so it reads below the title in emphasis.
        spec.description?.let { description ->
            Text(
                text = description.localize(i18n),
                style = MaterialTheme.typography.body1,
                color = CrystalPalette.General.secondaryText.current,
            )
        }
    }
}

@Composable
private fun TitleLine(spec: PageTitleBarSpec) {
    Bar(
        gap = ActionsGap,
        alignment = Alignment.CenterVertically
    ) {
        // The inner Bar has a weight of 1f, so the title and status take the spare width. The
        // actions Bar then sits at its natural size at the end.
        Bar(
            modifier = Modifier.weight(1f),
            gap = StatusGap,
            alignment = Alignment.CenterVertically
        ) {
            // The title is kept to one line with an ellipsis, so a long title is cut short instead
            // of pushing the status or actions out of the row.
            Text(
                text = spec.title.localize(LocalI18n.current),
                style = MaterialTheme.typography.h2,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            spec.status?.let { StatusIndicator(it) }
        }

        spec.actions?.let {
            Bar(
                gap = ActionGap,
                alignment = Alignment.CenterVertically
            ) {
                // The actions slot draws itself into the Bar's scope, so its items follow
                // ActionGap and vertical centering.
                it.render(this)
            }
        }
    }
}

@Composable
private fun ContentControlsBand(
    spec: PageTitleBarSpec,
    tabs: List<TabModel>,
    selectedTabId: String?,
    modifier: Modifier = Modifier,
    onSelectTab: ((String) -> Unit)?,
) {
    val contentModifier = modifier.fillMaxWidth()
    // This when has no else branch, so with neither tabs nor filters the band is empty. Tabs need
    // both a non-empty list and a non-null selectedTabId. For example, a non-empty tabs list with
    // a null selectedTabId and filters set falls through to the filters.
    when {
        // Tabs and filters are alternative content modes for the same band. If both slots are
        // populated, the tab strip wins and the filters slot is ignored.
        tabs.isNotEmpty() && selectedTabId != null -> {
            TabStrip(
                tabs = tabs,
                selectedTabId = selectedTabId,
                onSelectTab = onSelectTab,
                modifier = contentModifier,
            )
        }

        spec.filters != null -> {
            FiltersControls(
                filters = spec.filters,
                modifier = contentModifier,
            )
        }
    }
}

@Composable
private fun FiltersControls(
    filters: PageFiltersSlot,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier,
    ) {
        // The bottom padding reserves ContentControlsBaselineGap beneath the wrapped filter items.
        // The baseline is drawn at the Box's bottom centre, so this keeps it from overlapping the
        // last row.
        FlowRow(
            modifier = Modifier
                .fillMaxWidth().padding(bottom = ContentControlsBaselineGap),
            horizontalArrangement = Arrangement.spacedBy(FilterGap),
            verticalArrangement = Arrangement.spacedBy(FilterGap),
        ) {
            filters.render(this)
        }
        ContentControlsBaseline(Modifier.align(Alignment.BottomCenter))
    }
}

@Composable
private fun StatusIndicator(status: PageStatus) {
    // Custom hands all drawing to the content the caller supplies. Indicator localizes its
    // optional label before building a pill.
    when (status) {
        is PageStatus.Custom -> status.content()
        is PageStatus.Indicator -> StatusPill(status.badge, status.label?.localize(LocalI18n.current))
    }
}

@Composable
private fun StatusPill(badge: Badge, label: String?) {
    // When statusColors returns null, for Badge.None, the composable returns early and draws
    // nothing, not even the dot.
    val colors = statusColors(badge) ?: return

    Row(
        modifier = Modifier
            .background(colors.background.current, roundShape)
            .padding(horizontal = PillHorizontalPadding, vertical = PillVerticalPadding),
        horizontalArrangement = Arrangement.spacedBy(PillGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (badge) {
            // Progress shows a Loader in place of the static dot. Both use StatusDotSize, so the
            // pill's layout stays the same when the badge changes.
            Badge.Progress -> {
                Loader(size = StatusDotSize)
            }

            else -> {
                Box(
                    modifier = Modifier
                        .size(StatusDotSize)
                        .background(colors.accent.current, roundShape)
                )
            }
        }

        // With no label, the pill holds only the dot or loader, and PillGap adds no extra space.
        label?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.body2,
                color = colors.text.current,
            )
        }
    }
}

/**
 * This mapping has no UI effect; it returns colour triples only.
 */
private fun statusColors(badge: Badge): StatusColors? {
    return when (badge) {
        Badge.None -> null
        Badge.Error -> StatusColors(
            accent = CrystalPalette.Statuses.red,
            text = CrystalPalette.Statuses.redText,
            background = CrystalPalette.Statuses.redBackground,
        )

        Badge.Active -> StatusColors(
            accent = CrystalPalette.Statuses.green,
            text = CrystalPalette.Statuses.greenText,
            background = CrystalPalette.Statuses.greenBackground,
        )

        Badge.Warning -> StatusColors(
            accent = CrystalPalette.Statuses.yellow,
            text = CrystalPalette.Statuses.yellowText,
            background = CrystalPalette.Statuses.yellowBackground,
        )

        // Notification has no dedicated background colour, so its background is primaryAccent at
        // 20% alpha, built separately for the light and dark variants.
        Badge.Notification -> StatusColors(
            accent = CrystalPalette.Blues.primaryAccent,
            text = CrystalPalette.Blues.secondaryAccent,
            background = ThemeColor(
                light = CrystalPalette.Blues.primaryAccent.light.copy(alpha = 0.2f),
                dark = CrystalPalette.Blues.primaryAccent.dark.copy(alpha = 0.2f),
            ),
        )

        Badge.Progress -> StatusColors(
            accent = CrystalPalette.General.secondaryText,
            text = CrystalPalette.General.secondaryText,
            background = CrystalPalette.General.secondaryBackground,
        )
    }
}

// Spacing
private val IconGap = getUnit(1.5)
private val StatusGap = getUnit(1)
private val ActionsGap = getUnit(1)
private val ActionGap = getUnit(1)
private val DescriptionGap = getUnit(0.5)

private val FilterGap = getUnit(1.5)

/**
 * ControlsGap is the vertical space between the header row and the tabs or filters band.
 */
private val ControlsGap = getUnit(1.5)

// Status
private val PillHorizontalPadding = getUnit(1)
private val PillVerticalPadding = getUnit(0.5)
private val PillGap = getUnit(0.5)
/**
 * StatusDotSize is a fixed 8.dp, not a getUnit value. It sizes both the dot and the Loader.
 */
private val StatusDotSize = 8.dp
