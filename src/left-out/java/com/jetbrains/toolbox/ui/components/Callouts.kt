/*
 * Shows one-time informational onboarding callouts, each tied to one InformationalOnboardingSteps
 * value. The tool, IDE and projects callouts go through the text overload, which wraps the string
 * in Text and forwards to the content overload; the Space callout passes its own content straight
 * to the content overload. The content overload reads the view model's state and draws a Callout
 * only while onboarding is unfinished and the pending step matches. Dismissing, pressing "Got it"
 * or clicking a link in the Space text all report the step through saveProcessedInformationalStep.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.settings.InformationalOnboardingSteps
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.crystal.ArrowAlignment
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Callout
import org.jetbrains.crystal.CalloutAlignment
import org.jetbrains.crystal.TaggedText
import com.jetbrains.app.desktop.compose.unit

/**
 * Renders nothing unless its step is the pending one, so many of these can sit in the UI at once
 * and only the matching one appears; header and footer slots are built here while the body comes
 * from content.
 */
@Composable
fun OnboardingCallout(
    viewModel: OnboardingViewModel,
    step: InformationalOnboardingSteps,
    calloutAlignment: CalloutAlignment? = CalloutAlignment.Bottom,
    arrowAlignment: ArrowAlignment? = ArrowAlignment.Center,
    offset: DpOffset = DpOffset.Unspecified,
    header: String? = null,
    content: @Composable () -> Unit,
) {
    val i18n = localI18n.current
    val state by viewModel.state.collectAsState()
    // Once informational onboarding is finished, every callout returns before building any UI,
    // whatever its step.
    if (state.informationalOnboardingFinished) return

    val nextInformationalStep = state.nextInformationalStep
    // A null pending step hides all callouts; otherwise only the callout whose step id equals it
    // is shown.
    if (nextInformationalStep != null && nextInformationalStep == step.id) {
        // Both dismissing and the "Got it" button save the same step, so either path marks it
        // processed.
        Callout(
            onDismissRequest = { viewModel.saveProcessedInformationalStep(step) },
            calloutAlignment = calloutAlignment,
            arrowAlignment = arrowAlignment,
            offset = offset,
            header = if (header != null) {
                { Text(header) }
            } else {
                // Without a header string the Callout gets no header slot at all rather than an
                // empty Text.
                null
            },
            footer = {
                Button(
                    i18n.tr("Got it"),
                    primary = true,
                    onClick = { viewModel.saveProcessedInformationalStep(step) }
                )
            },
            content = content
        )
    }
}

@Composable
fun OnboardingCallout(
    viewModel: OnboardingViewModel,
    step: InformationalOnboardingSteps,
    calloutAlignment: CalloutAlignment? = CalloutAlignment.Bottom,
    arrowAlignment: ArrowAlignment? = ArrowAlignment.Center,
    offset: DpOffset = DpOffset.Unspecified,
    header: String? = null,
    text: String
) {
    // Forwards every placement argument unchanged, so defaults like Bottom and Center still apply
    // here.
    OnboardingCallout(viewModel, step, calloutAlignment, arrowAlignment, offset, header) {
        Text(text)
    }
}

@Composable
fun AvailableToolsCallout(
    viewModel: OnboardingViewModel,
) {
    val i18n = localI18n.current
    // Shifts the callout vertically by 0.75 unit and not horizontally.
    OnboardingCallout(
        viewModel,
        step = InformationalOnboardingSteps.AvailableTools,
        arrowAlignment = ArrowAlignment.Start,
        offset = DpOffset(0.dp, 0.75.unit),
        header = i18n.tr("Find your tool"),
        text = i18n.tr("Click a tool to learn more about its features, supported languages and technologies, or install other versions.")
    )
}

@Composable
fun FirstIDEInstalledCallout(
    viewModel: OnboardingViewModel,
) {
    val i18n = localI18n.current
    // Passes no offset, so DpOffset.Unspecified from the default is used.
    OnboardingCallout(
        viewModel,
        step = InformationalOnboardingSteps.FirstIDEInstalled,
        arrowAlignment = ArrowAlignment.End,
        header = i18n.tr("Your first tool is installed"),
        text = i18n.tr("Click a tool to launch it. Use the menu to configure your tool, install other versions, and more.")
    )
}

@Composable
fun ProjectsDetectedCallout(
    viewModel: OnboardingViewModel,
) {
    val i18n = localI18n.current
    OnboardingCallout(
        viewModel,
        step = InformationalOnboardingSteps.ProjectsDetected,
        arrowAlignment = ArrowAlignment.Start,
        offset = DpOffset(0.dp, 1.unit),
        header = i18n.tr("Projects available now"),
        text = i18n.tr("Find your recent projects in this tab. Click a project to open it in your IDE.")
    )
}

@Composable
fun SpaceConnectedCallout(
    viewModel: OnboardingViewModel,
    projectsAvailable: Boolean,
    openInBrowser: Boolean,
    onBrowseProjectsRequest: (Boolean) -> Unit,
) {
    val i18n = localI18n.current
    // Launched coroutines are tied to this composable's time in the composition.
    val scope = rememberCoroutineScope()
    OnboardingCallout(
        viewModel,
        step = InformationalOnboardingSteps.SpaceConnected,
        arrowAlignment = ArrowAlignment.Start,
        header = i18n.tr("Space is connected")
    ) {
        // Picks one of three texts: browser mode with projects, browser mode without projects, or
        // app mode, which ignores projectsAvailable.
        val text = if (openInBrowser) {
            if (projectsAvailable) i18n.tr(
                "Click a Space instance to open it in your browser. Access your favorite Space [link]browse|projects[/link] from {{appName}}.",
                Pair("appName", "Toolbox App")
            ) else i18n.tr(
                "Click a Space instance to open it in your browser. Add [url]in-browser|projects[/url] to favorites in Space to access them from {{appName}}.",
                Pair("appName", "Toolbox App")
            )
        } else {
            i18n.tr(
                "Click a Space instance to launch the Space application. Access your favorite Space [link]browse|projects[/link] from {{appName}}.",
                Pair("appName", "Toolbox App")
            )
        }

        TaggedText(
            text,
            onClick = { id ->
                scope.launch {
                    viewModel.saveProcessedInformationalStep(InformationalOnboardingSteps.SpaceConnected)
                    delay(120)
                    onBrowseProjectsRequest(id == "in-browser")
                }
            },
        )
    }
}
