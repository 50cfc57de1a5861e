/*
 * Adapts a language collector to settings values: each emitted settings value is reduced to its UI
 * language and forwarded.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.settings.SelfSettings

import kotlinx.coroutines.flow.FlowCollector

class SelfSettingsLanguageCollector(private val collector: FlowCollector<UILanguage>) : FlowCollector<SelfSettings> {
    override suspend fun emit(value: SelfSettings) {
        collector.emit(value.ui.language)
    }
}
