/*
 * Renders a radio-button chooser for a tool's update quality, but only when more than one option
 * is offered. Each option goes through localizeQuality to get a translated name, a description and
 * an optional policy line. Its description may be prefixed with a warning tag, which TaggedText
 * draws as WarningIcon. The caller owns selectedValue; a new choice is passed unchanged to
 * onCheckedChange, and nothing here stores it.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.tools.model.defaultApplicationQuality
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState.UpdateOption

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Label
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem
import org.jetbrains.crystal.TaggedText

@Composable
fun ToolQualitySetting(
    values: List<UpdateOption>,
    selectedValue: UpdateOption,
    onCheckedChange: (updateQuality: UpdateOption) -> Unit
) {
    val i18n = localI18n.current

    // With zero or one option, nothing is emitted at all: no label, no field and no radio group.
    if (values.size > 1) {
        Field(
            label = {
                Label(i18n.tr("Update quality:"))
            }
        ) {
            RadioButtonGroup(
                items = values.map { updateQuality ->
                    val localizedQuality = updateQuality.localizeQuality(i18n)

                    RadioItem(
                        value = updateQuality,
                        content = {
                            Text(localizedQuality.text)
                        },
                        description = {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(getUnit(0.5)),
                                horizontalAlignment = Alignment.Start
                            ) {
                                // The branch order decides the text. An option flagged warning
                                // always shows its own localized description behind the icon, even
                                // when it is selected and no longer supported. The "no longer
                                // available" message replaces the description only for the
                                // selected option that is noLongerSupported and
                                // avoidBetterQualities without the warning flag. Every other
                                // option shows its plain description.
                                val description = when {
                                    updateQuality.warning -> "[icon]warning[/icon] ${localizedQuality.description}"
                                    updateQuality == selectedValue && updateQuality.noLongerSupported && updateQuality.avoidBetterQualities -> {
                                        val noLongerSupported = i18n.tr("The selected update quality is no longer available. Please choose another one.")
                                        "[icon]warning[/icon] $noLongerSupported"
                                    }

                                    else -> localizedQuality.description
                                }

                                // The inlineIcons key "warning" is the same name the [icon] tags
                                // above carry, so renaming one without the other breaks the link
                                // between tag and icon.
                                TaggedText(
                                    description,
                                    inlineIcons = mapOf(
                                        "warning" to @Composable { iconModifier: Modifier ->
                                            WarningIcon(iconColor = Color(red = 206, green = 156, blue = 49), iconModifier)
                                        }
                                    ),
                                )

                                // No policy line is shown when localizeQuality returned null for
                                // it, which happens for the option whose order equals the default
                                // quality's.
                                localizedQuality.updatePolicy?.let {
                                    Text(it, color = LocalContentColor.current)
                                }
                            }
                        }
                    )
                },
                selectedValue = selectedValue,
                onCheckedChange = onCheckedChange,
                modifier = Modifier.padding(start = getUnit(2.5))
            )
        }
    }
}

/** An update option's name, description and update policy in the user's language. */
private data class LocalizedQuality(val text: String, val description: String, val updatePolicy: String?)

/** The warning sign that the option descriptions show inline. */
@Composable
private fun WarningIcon(iconColor: Color, modifier: Modifier = Modifier) {
    Icon(GenericImageKeys.warning, contentDescription = null, modifier = modifier, tint = iconColor)
}

/**
 * Options whose text matches one of the listed names get fixed translatable names and
 * descriptions. Any other option falls back to translating its own text and description through
 * i18n.tr, so new options still display, with whatever translation exists. For example, text
 * "Beta" with avoidBetterQualities set and a non-default order yields name "Beta" and policy "→
 * Updates only to newer Beta builds".
 */
private fun UpdateOption.localizeQuality(i18n: I18n): LocalizedQuality {
    val (qualityName, description) = when (text) {
        "Release" -> i18n.tr("Release") to i18n.tr("A stable build with several major and minor updates throughout the year")
        "Early Access Program" -> i18n.tr("Early Access Program (EAP)") to i18n.tr("A pre-release version to evaluate new features and test for issues")
        "Nightly" -> i18n.tr("Nightly") to i18n.tr("A nightly build with features still under development")
        "Insider" -> i18n.tr("Insider") to i18n.tr("A pre-release build with new, well-tested features")
        "EAP Candidate" -> i18n.tr("EAP Candidate") to i18n.tr("Internal pre-EAP builds")
        "Dev" -> i18n.tr("Dev") to i18n.tr("A build generated during a development process that might include incomplete features")
        "Beta" -> i18n.tr("Beta") to i18n.tr("A pre-release build with new, well-tested features")
        "Remote Development Preview" -> i18n.tr("Remote Development Preview") to i18n.tr("An internal preview of Remote Development integration with limited testing")
        "Toolbox EAP/Release Candidate" -> i18n.tr("Toolbox EAP/Release Candidate") to i18n.tr("A tested build that verifies updates of the tools")
        "Canary" -> i18n.tr("Canary") to i18n.tr("A build with minimal testing that includes experimental features")

        else -> i18n.tr(this.text) to i18n.tr(this.description)
    }

    // The default is recognised by comparing order values only, so any option sharing the
    // default's order gets no policy line. The default check comes first, so it wins even when
    // avoidBetterQualities is set.
    val policyDescription = when {
        // default quality, not mentioning the policy
        this.order == defaultApplicationQuality.order -> null
        // The qualityName filled into the placeholder is the already translated name from above,
        // not the raw option text, so the sentence stays in one language.
        this.avoidBetterQualities -> i18n.trc("A radio button label indicating that updates of a tool will only install for the same version type (e.g., Beta updates only to Beta), even if newer and more stable versions of a different type are available. (e.g., Release).", "→ Updates only to newer {{qualityName}} builds", "qualityName" to qualityName)
        else -> i18n.tr("↑ Updates to any newer version with the same or greater stability")
    }

    return LocalizedQuality(
        text = qualityName,
        description = description,
        updatePolicy = policyDescription
    )
}
