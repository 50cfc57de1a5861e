/*
 * Maps a settings flow to a flow of UI languages: collecting it collects the upstream, wrapping
 * the collector so each settings value yields its language.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.settings.SelfSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelfSettingsLanguageFlow(private val upstream: Flow<SelfSettings>) : Flow<UILanguage> {
    override suspend fun collect(collector: FlowCollector<UILanguage>) {
        upstream
            .collect(SelfSettingsLanguageCollector(collector))
    }

}
