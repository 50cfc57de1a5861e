/*
 * Renders the "Appearance and Behavior" settings page as Compose UI, with a collapsible wrapper
 * around a single column of controls. Each control reads its current value from the view state and
 * sends user changes to a view-model method through a function reference kept by `remember`. Most
 * settings go through the appearance model. The update channel uses the self-update state and
 * model instead. Whether background effects can be turned on depends on the graphics API from the
 * optional advanced state.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.settings.BackgroundEffects
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.components.AllowStatsContextHelp
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.HotkeyInput
import com.jetbrains.toolbox.ui.views.ToolQualitySetting
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.ContextHelpIcon
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.TextWithContextHelp
import org.jetbrains.crystal.ToggleButtonGroup
import org.jetbrains.crystal.ToggleButtonItem
import org.jetbrains.crystal.layout.SpacedRow
import views.onboarding.ListItemWithCheckmark

/**
 * Wraps the content in a collapsible section, passing the same translated title both as the header
 * composable and as the section's second argument.
 */
@Composable
fun AppearanceBehaviorSection(
    state: SettingsViewState.Appearance,
    model: SettingsViewModel.Appearance,
    advancedSettingsState: SettingsViewState.Advanced?,
    selfUpdateState: SelfUpdateViewState,
    selfUpdateModel: SelfUpdateViewModel
) {
    val tr = localI18n.current

    CollapsibleSection({
        Text(tr.tr("Appearance and Behavior"))
    }, tr.tr("Appearance and Behavior")) {
        AppearanceBehaviorContent(state = state, model = model, advancedSettingsState = advancedSettingsState, selfUpdateState = selfUpdateState, selfUpdateModel = selfUpdateModel)
    }
}

/**
 * Lays out the controls top to bottom, in the order they are called. None of them holds local
 * state, so what is shown always reflects the state objects passed in on the latest recomposition.
 */
@Composable
fun AppearanceBehaviorContent(
    state: SettingsViewState.Appearance,
    model: SettingsViewModel.Appearance,
    advancedSettingsState: SettingsViewState.Advanced?,
    selfUpdateState: SelfUpdateViewState,
    selfUpdateModel: SelfUpdateViewModel
) {
    val tr = localI18n.current

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        LanguageRegionSection(state = state, model = model)

        Field(label = {
            Label(tr.tr("Theme:"))
        }, control = {
            ToggleButtonGroup(
                items = state.availableThemes.map { ToggleButtonItem(it, localize(it, tr)) },
                selected = state.theme,
                onSelectedChange = remember(model) {
                    // `remember(model)` keeps one function reference while the model instance
                    // stays the same, so recomposition does not hand the toggle group a new
                    // callback each time.
                    model::onThemeChange
                }
            )
        })

        // When `advancedSettingsState` is null, `graphicsApi` is null. Null does not equal
        // Software, so the effects toggle stays enabled in that case.
        BackgroundEffectsField(
            backgroundEffects = state.backgroundEffects,
            graphicsApi = advancedSettingsState?.graphicsApi,
            remember(model) { model::onBackgroundEffectsChange }
        )

        BooleanPreference(
            label = tr.tr("Launch {{appName}} at system startup", "appName" to "Toolbox App"),
            checked = state.autostart,
            toggled = remember(model) {
                model::onAutostartChange
            }
        )
        // The Start Menu toggle appears only when the state carries a non-null value. A null value
        // hides the row entirely.
        state.startMenuShortcut?.let {
            BooleanPreference(
                label = tr.tr("Add {{appName}} to Start Menu", "appName" to "Toolbox App"),
                checked = it,
                toggled = remember(model) {
                    model::onStartMenuShortcutChange
                }
            )
        }

        // A locked setting still shows its current value but is disabled. The label builds at most
        // one lock icon and passes its text and handler to `TextWithContextHelp`. Both are null
        // when the setting is unlocked.
        BooleanPreference(
            checked = state.updateAppAutomatically.value,
            isEnabled = !state.updateAppAutomatically.isLocked,
            toggled = remember(model) {
                model::onUpdateAppAutomaticallyChange
            },
            label = { modifier ->
                // A lock icon is shown only when the setting is restricted
                val contextHelpIcons = listOfNotNull(
                    if (!state.updateAppAutomatically.isLocked) null
                    else ContextHelpIcon(GenericImageKeys.Lock, tr.tr("More on the restricted status")) {}
                )
                TextWithContextHelp(
                    text = tr.tr("Update {{appName}} automatically", "appName" to "Toolbox App"),
                    lockIconDescription = contextHelpIcons.firstOrNull()?.text,
                    modifier = modifier,
                    lockContent = contextHelpIcons.firstOrNull()?.onContextHelp,
                )
            }
        )

        // The update channel choice is read from and written to the self-update view model, not
        // the appearance model.
        ToolQualitySetting(
            selfUpdateState.updateToOptions,
            selfUpdateState.selectedUpdateToOption,
            remember(selfUpdateModel) { selfUpdateModel::changeUpdateTo }
        )

        // Uses the same locking rule as automatic updates. Here the lock icon is added to the
        // statistics help icons rather than passed as a separate lock parameter.
        BooleanPreference(
            checked = state.anonymousStatistics.value,
            isEnabled = !state.anonymousStatistics.isLocked,
            toggled = remember(model) {
                model::onAnonymousStatisticsChange
            },
            label = { modifier ->
                AllowStatsContextHelp(
                    modifier,
                    additionalIcons = listOfNotNull(
                        if (!state.anonymousStatistics.isLocked) null
                        else ContextHelpIcon(GenericImageKeys.Lock, tr.tr("More on the restricted status")) {}
                    )
                )
            }
        )

        HotkeyInput(
            value = state.hotkey,
            onValueChange = remember(model) {
                model::onHotkeyValueChanged
            },
            label = tr.tr("Global shortcut to open {{appName}}", "appName" to "Toolbox App")
        )

        Field {
            SpacedRow(spacing = 1.unit) {
                Label(tr.tr("Zoom:"))
                // Each scale is turned into a whole percentage by multiplying by 100 and
                // truncating with `toInt`. For example, 1.25 gives 125 and the label "125%", while
                // 1.333 gives 133.
                Select(
                    items = state.availableScales.map { scale ->
                        val key = (scale * 100).toInt()
                        val ac = tr.tr("Zoom to {{scale}}%", "scale" to key.toString())

                        // When `isValueSelected` is true, only plain text is drawn. Otherwise a
                        // list item is drawn, with a checkmark only on the entry equal to
                        // `state.scale`.
                        SelectItem(scale, accessibleContent = ac) { isValueSelected ->
                            if (isValueSelected) {
                                Text(text = "$key%")
                            } else {
                                ListItemWithCheckmark(text = "$key%", isChecked = state.scale == scale)
                            }
                        }
                    },
                    selected = state.scale,
                    modifier = Modifier.widthIn(max = 13.unit),
                    onChange = remember(model) {
                        model::onScaleChange
                    }
                )
            }
        }
    }
}

@Composable
private fun BackgroundEffectsField(
    backgroundEffects: BackgroundEffects,
    graphicsApi: GraphicsApi?,
    onBackgroundEffectsChange: (BackgroundEffects) -> Unit,
) {
    val tr = localI18n.current
    // Software rendering forces the toggle to show unchecked and disabled, whatever is stored. For
    // example, Software with stored effects turned on still shows unchecked, while the stored
    // value is left untouched.
    val notSoftwareRendering = graphicsApi != GraphicsApi.Software
    BooleanPreference(
        checked = notSoftwareRendering && backgroundEffects.toBoolean(),
        isEnabled = notSoftwareRendering,
        toggled = remember(onBackgroundEffectsChange) {
            {
                // Converts the toggle's Boolean back into a `BackgroundEffects` value with
                // `BackgroundEffects.of` before calling the handler. The wrapper is remembered per
                // handler instance.
                onBackgroundEffectsChange(BackgroundEffects.of(it))
            }
        },
        label = {
            Text(tr.tr("Gradients on background"), it)
        }
    )
}

/**
 * Because the `when` is an expression body, it must be exhaustive. Adding a `Theme` entry stops
 * compilation until it is given a label here.
 */
private fun localize(theme: Theme, tr: I18n) = when (theme) {
    Theme.System -> tr.tr("System")
    Theme.Light -> tr.tr("Light")
    Theme.Dark -> tr.tr("Dark")
}
