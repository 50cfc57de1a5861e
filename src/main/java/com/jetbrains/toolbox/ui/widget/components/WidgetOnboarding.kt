/*
 * Renders the onboarding panel: an island centers a width-capped column that holds a
 * logo-and-title header above a body. The body reads the action registry once, ordered by weight,
 * and hands that one list to both the intro sentence and the action rows. The intro picks one of
 * four sentences depending on which well-known action ids appear in the list. Each row is drawn by
 * its entity's renderer, with a scope that wraps that entity.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.widget.registry.WellKnownOnboardingActionIds
import com.jetbrains.toolbox.ui.widget.registry.WidgetOnboardingActionEntity
import com.jetbrains.toolbox.ui.widget.spec.WidgetOnboardingActionScope
import com.jetbrains.toolbox.ui.components.gateway.Island
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TitleText
import org.jetbrains.crystal.layout.SpacedColumn

/**
 * Maximum content width, so text wraps within this width instead of stretching across a wide
 * island.
 */
private val WidgetOnboardingContentWidth = 292.dp

/**
 * Quick-start panel shown while the widget is onboarding.
 *
 * The action list is built from [WidgetOnboardingActionEntity]; each entity renders its own row
 * through its renderer.
 */
@Composable
fun WidgetOnboarding(modifier: Modifier = Modifier) {
    Island(
        modifier = modifier,
        shape = widgetSectionShape,
        contentAlignment = Alignment.Center,
    ) {
        WidgetOnboardingContent(Modifier.widthIn(max = WidgetOnboardingContentWidth))
    }
}

@Composable
private fun WidgetOnboardingContent(modifier: Modifier = Modifier) {
    SpacedColumn(
        modifier = modifier,
        spacing = 6.unit,
    ) {
        WelcomeHeader()
        WelcomeBody()
    }
}

@Composable
private fun WelcomeHeader(modifier: Modifier = Modifier) {
    SpacedColumn(
        modifier = modifier,
        spacing = 2.5.unit,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val i18n = LocalI18n.current
        // A null content description makes accessibility services treat the logo as decoration.
        Image(
            painter = painterResource(fullLogoLargeIconPath),
            contentDescription = null,
        )
        SpacedColumn(spacing = 1.unit, horizontalAlignment = Alignment.CenterHorizontally) {
            TitleText(i18n.tr("Welcome to JetBrains Toolbox"))
        }
    }
}

@Composable
private fun WelcomeBody(modifier: Modifier = Modifier) {
    // Snapshot of the action registry at composition. Intro and ActionsList both read it;
    // collecting once here gives both the same snapshot.
    val entities = WidgetOnboardingActionEntity.orderedByWeight()
    SpacedColumn(
        modifier = modifier,
        spacing = 2.unit,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Intro(entities)
        ActionsList(entities)
    }
}

@Composable
private fun Intro(entities: List<WidgetOnboardingActionEntity>, modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current
    // A set gives direct membership checks below, and entries that share an id collapse into one.
    val ids = entities.mapTo(HashSet()) { it.actionId }
    val hasLearn = ids.contains(WellKnownOnboardingActionIds.Learn)
    val hasRemote = ids.contains(WellKnownOnboardingActionIds.RemoteDev)
    // The sentence names only actions that are present. For example, a list with Learn but no
    // RemoteDev takes the second branch, and a list with neither gets the tool-only sentence.
    val copy = when {
        hasLearn && hasRemote -> i18n.tr("To get started, install a tool, explore learning resources, or set up a remote environment")
        hasLearn -> i18n.tr("To get started, install a tool, or explore learning resources")
        hasRemote -> i18n.tr("To get started, install a tool, or set up a remote environment")
        else -> i18n.tr("To get started, install a tool") // tool-only copy
    }
    SecondaryText(
        text = copy,
        modifier = modifier,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun ActionsList(entities: List<WidgetOnboardingActionEntity>, modifier: Modifier = Modifier) {
    SpacedColumn(
        modifier = modifier,
        spacing = 1.5.unit,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Rows follow the weight order from the registry. An empty list draws no rows, while Intro
        // still shows the tool-only sentence.
        entities.forEach { entity ->
            val scope = OnboardingScope(entity)
            // A new scope for each entity puts that entity and its renderer in receiver context
            // together, so render() resolves against both.
            with(scope) {
                with(entity.renderer) {
                    render()
                }
            }
        }
    }
}

/** The scope one onboarding action draws its row in. */
private class OnboardingScope(val entity: WidgetOnboardingActionEntity) : WidgetOnboardingActionScope
