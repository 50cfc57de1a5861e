/*
 * Builds the workspace UI Koin module on a fresh kernel and fetches the projects widget section by
 * its qualifier. The test then checks three things. The section uses ProjectsSectionRenderer. It
 * is ordered after the tools section. Its hasContent flow is false while no workspace exists and
 * turns true once one has been created.
 */
package com.jetbrains.toolbox.platform.workspace.ui

import com.jetbrains.toolbox.platform.workspace.WorkspaceRootEntity
import com.jetbrains.toolbox.platform.workspace.intellij.IntelliJWorkspaceEntityType
import com.jetbrains.toolbox.platform.workspace.ui.widget.ProjectsSectionRenderer
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkTabEntity
import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionOrder
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionSpec
import fleet.kernel.change
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.qualifier.StringQualifier
import org.koin.dsl.koinApplication
import org.koin.dsl.module

class ProjectsWidgetSectionTest {
  @Test
  fun `the projects section follows the tools section and shows once a workspace exists`() {
    // The finally block cancels this scope, stopping the kernel and anything the module started on
    // it.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    try {
      val kernel = initializeKernel(scope, false, listOf(WorkspaceRootEntity, IntelliJWorkspaceEntityType, WorkspacesContentEntity, KitchenSinkTabEntity), Files.createTempDirectory("workspaces"))
      // The module's CoroutineScope carries the kernel in its context, so coroutines started from
      // it run with the kernel. The spec is then read by its widgetSection.projects qualifier.
      val spec = koinApplication { modules(module { single<CoroutineScope> { CoroutineScope(scope.coroutineContext + kernel) } }, workspaceUiModule) }.koin
        .get<WidgetSectionSpec>(StringQualifier("widgetSection.projects"))
      assertIs<ProjectsSectionRenderer>(spec.renderer)
      assertEquals(WidgetSectionOrder.After(SectionId("tools")), spec.order)

      // runBlocking(kernel) puts the kernel in the context that change needs in order to write the
      // entity.
      runBlocking(kernel) {
        // Before any workspace is created, hasContent first emits false.
        assertFalse(spec.hasContent.first())
        change { IntelliJWorkspaceEntityType.new(Files.createTempDirectory("project"), "project") }
        // hasContent may lag the write, so the test waits up to 10 seconds for the first true
        // value.
        withTimeout(10_000) { spec.hasContent.first { it } }
      }
    } finally {
      scope.cancel()
    }
  }
}
