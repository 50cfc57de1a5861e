/*
 * Builds the language and region rows of the appearance settings. Each row shows values from the
 * view state and passes the user's choice to the matching view-model callback. The language row
 * also shows a context-help popup, but only while the selected language is marked as
 * community-translated. Link clicks in that help go to the platform URI handler.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalUriHandler

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.defaultFieldPaddings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.ContextHelpSize
import org.jetbrains.crystal.layout.SpacedRow

@Composable
internal fun LanguageRegionSection(state: SettingsViewState.Appearance, model: SettingsViewModel.Appearance) {
    val layoutDirection = LocalLayoutDirection.current
    val uiHandler = LocalUriHandler.current
    val i18n = LocalI18n.current

    // The end padding reuses the start value, so both sides match in either layout direction; the
    // top padding is dropped.
    Field(
        paddingValues = PaddingValues(
            start = defaultFieldPaddings.calculateStartPadding(layoutDirection),
            top = 0.unit,
            end = defaultFieldPaddings.calculateStartPadding(layoutDirection),
            bottom = defaultFieldPaddings.calculateBottomPadding()
        )
    ) {
        // A fixed row height of ContextHelpSize keeps the row the same size whether or not the
        // help icon is shown.
        SpacedRow(1.unit, Modifier.height(ContextHelpSize), verticalAlignment = Alignment.CenterVertically) {
            Label(
                text = i18n.tr("Language:")
            )
            LanguageSelect(state.supportedLanguages, state.language, model::onLanguageChange)
            // The help icon fades in or out whenever state.language changes its isCommunity flag.
            FastFadeInOut(state.language.isCommunity) {
                ContextHelp(i18n.tr("More on community-driven translations")) {
                    // The bracketed url tag makes the text "reach out" a clickable link.
                    TaggedText(
                        text = i18n.tr("The translation into this language is supported by the Toolbox App user community. Untranslated interface text appears in English. If you encounter errors, inconsistencies, or would like to help the community with this translation, please [url]https://youtrack.jetbrains.com/issue/TBX-8334|reach out[/url] to us."),
                        onLinkClick = uiHandler::openUri
                    )
                }
            }
        }
    }
    Field {
        SpacedRow(1.unit, verticalAlignment = Alignment.CenterVertically) {
            Label(text = i18n.tr("Region:"), modifier = Modifier.alignByBaseline())
            RegionSelect(selectedRegion = state.region, onRegionChange = model::onRegionChange)
        }
    }
}
