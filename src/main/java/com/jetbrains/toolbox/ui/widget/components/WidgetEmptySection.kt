package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.PaddingValues

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.spec.WidgetEmptySectionScope
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Convenience wrapper for an empty section that should have the header pinned above, and the normal empty-state
 * description + CTA below it.
 *
 * A widget section must always have a header, even when it looks empty. Declare the header with a `key` so
 * keyboard navigation can still reach it.
 *
 * Use [WidgetSection] directly when the empty-state needs something other than the standard description + CTA.
 *
 * @param sectionId Stable section identifier, used to register the section for keyboard navigation.
 * @param modifier Modifier applied to the surrounding WidgetSection.
 * @param content Builder that declares the header, description, and CTA.
 */
@Composable
public fun WidgetEmptySection(
    sectionId: SectionId,
    modifier: Modifier = Modifier,
    content: @Composable WidgetEmptySectionScope.() -> Unit,
) {
    // The builder runs eagerly on every composition, so the specs below are read fresh from the
    // latest content lambda each time.
    val widgetEmptySectionBuilder = WidgetEmptySectionScope().apply { content() }

    // A missing part throws during composition, so an incomplete declaration fails at once instead
    // of rendering a partial section.
    val headerSpec = widgetEmptySectionBuilder.getHeaderScope()
        ?: throw IllegalArgumentException("WidgetEmptySection requires a header { ... } block.")
    val headerKey = headerSpec.key
        ?: throw IllegalArgumentException("WidgetEmptySection header requires a key.")
    val description = widgetEmptySectionBuilder.getDescriptionText()
        ?: throw IllegalArgumentException("WidgetEmptySection requires description(\"...\").")
    val ctaText = widgetEmptySectionBuilder.getCtaText()
        ?: throw IllegalArgumentException("WidgetEmptySection requires cta(\"...\") { ... }.")
    // The CTA text and click handler are checked separately but report the same cta(...) message.
    val ctaOnClick = widgetEmptySectionBuilder.getCtaOnClick()
        ?: throw IllegalArgumentException("WidgetEmptySection requires cta(\"...\") { ... }.")


    val navigationState = rememberWidgetSectionNavigation()

    // We must inject the focus requester for the header keyed item otherwise we won't be able to handle arrow
    // navigation to it.
    val navigableElements = remember(navigationState, headerKey) {
        // Only the header is registered, so arrow navigation within this section reaches the
        // header and not the CTA link.
        listOf(
            NavigableElement(
                key = headerKey,
                focusRequester = navigationState.focusRequesterFor(headerKey),
            ),
        )
    }

    RegisterSectionNavigation(
        nav = navigationState,
        sectionKey = sectionId,
        elements = navigableElements,
    )

    WidgetSection(
        modifier = modifier,
        header = {
            WidgetSectionHeader(navigationState.navigationTarget(headerKey), headerSpec)
        },
        content = {
            WidgetEmptySectionContent {
                SpacedColumn(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    spacing = 12.dp,
                ) {
                    Text(
                        text = description,
                        textAlign = TextAlign.Center,
                    )
                    // Keyed on ctaOnClick, so Link receives the same callback instance until the
                    // handler itself changes.
                    val ctaOnClickCallback = remember(ctaOnClick) { { ctaOnClick.invoke() } }
                    Link(
                        text = ctaText.localize(localI18n.current),
                        onClick = ctaOnClickCallback
                    )
                }
            }
        }
    )
}

@Composable
private fun WidgetEmptySectionContent(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val secondaryText = CrystalPalette.General.secondaryText.current
    // Everything inside this section, description and link included, inherits the secondary text
    // color as its content color.
    WithContentColor(secondaryText) {
        Box(
            modifier = modifier
                .fillMaxWidth()
                .padding(WidgetEmptySectionContentPadding),
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
    }
}

private val WidgetEmptySectionContentPadding = PaddingValues(
    horizontal = getUnit(6),
    vertical = getUnit(2),
)
