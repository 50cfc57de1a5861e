/*
 * Registers the Tools section of the widget, the handlers for tool menu actions and an onboarding
 * worker with Koin. The section shows content only while at least one ToolOrderEntity exists. Each
 * action id maps to one method on a single shared ToolMenuActions instance.
 */
package com.jetbrains.toolbox.platform.tools.ui

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.actions.action
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.platform.tools.actions.ToolActionIds
import com.jetbrains.toolbox.platform.tools.entities.ToolOrderEntity
import com.jetbrains.toolbox.platform.tools.ui.actions.ToolMenuActions
import com.jetbrains.toolbox.platform.tools.ui.widget.registerBrowseToolsOnboardingAction
import com.jetbrains.toolbox.platform.tools.ui.widget.ToolsSectionRenderer
import com.jetbrains.toolbox.ui.koin.widgetSection
import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionOrder
import com.jetbrains.toolbox.ui.window.MainWindowManager

import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query

import org.koin.dsl.module

/**
 * With createdAtStart set to false, Koin builds these singletons lazily on first request instead
 * of when the module loads.
 */
val toolsUiModule = module(createdAtStart = false) {
  // The hasContent flow turns the entity query into values, so the section has content only when
  // at least one ToolOrderEntity exists and has none when the set is empty.
  widgetSection(
    id = SectionId("tools"),
    order = WidgetSectionOrder.First,
    title = trl("Tools"),
    hasContent = asValuesFlow(
      query { ToolOrderEntity.all().isNotEmpty() }
    ),
  ) { ToolsSectionRenderer() }

  // All ten action handlers below resolve this one instance, so they share the same
  // MainWindowManager and StatisticsManager.
  single { ToolMenuActions(get<MainWindowManager>(), get<StatisticsManager>()) }
  action(ToolActionIds.settings) { get<ToolMenuActions>().settings() }
  action(ToolActionIds.downloadLocally) { get<ToolMenuActions>().downloadLocally() }
  action(ToolActionIds.showLogs) { get<ToolMenuActions>().showLogs() }
  action(ToolActionIds.update) { get<ToolMenuActions>().update() }
  action(ToolActionIds.skipUpdate) { get<ToolMenuActions>().skipUpdate() }
  action(ToolActionIds.installSkipped) { get<ToolMenuActions>().installSkipped() }
  action(ToolActionIds.downgrade) { get<ToolMenuActions>().downgrade() }
  action(ToolActionIds.quit) { get<ToolMenuActions>().quit() }
  action(ToolActionIds.forceQuit) { get<ToolMenuActions>().forceQuit() }
  action(ToolActionIds.uninstall) { get<ToolMenuActions>().uninstall() }
  // The worker is registered under this string name and runs the onboarding registration for
  // browsing tools.
  worker("registerBrowseToolsOnboardingAction") {
    registerBrowseToolsOnboardingAction()
  }
}
