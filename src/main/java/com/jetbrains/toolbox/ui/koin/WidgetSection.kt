/*
 * Registers a widget section in Koin as a singleton WidgetSectionSpec, which bundles the section's
 * id, title, order and content flow with a renderer built from the resolving scope.
 */
package com.jetbrains.toolbox.ui.koin

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionOrder
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRenderer
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionSpec

import kotlinx.coroutines.flow.Flow

import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.StringQualifier
import org.koin.core.scope.Scope
import org.koin.dsl.bind

fun Module.widgetSection(
    id: SectionId,
    order: WidgetSectionOrder,
    title: LocalizableString,
    hasContent: Flow<Boolean>,
    renderer: Scope.(ParametersHolder) -> WidgetSectionRenderer,
) {
    // The qualifier embeds id.id, so an id of "recent" gives "widgetSection.recent" and each
    // section id gets its own definition.
    single<WidgetSectionSpec>(StringQualifier("widgetSection.${id.id}")) {
        // The renderer lambda runs once, when the singleton is first built, and receives that
        // resolution's parameters.
        WidgetSectionSpec(
            id = id,
            title = title,
            order = order,
            renderer = renderer(it),
            hasContent = hasContent,
        )
    } bind WidgetSectionSpec::class
}
