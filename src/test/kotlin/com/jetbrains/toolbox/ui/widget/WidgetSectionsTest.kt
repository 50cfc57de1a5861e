/*
 * Starts a kernel holding the widget section, section state and widget state entities. It runs the
 * widget's layout, onboarding and registration workers over a tools and a projects section, and
 * drives each section's visibility by flipping the content flag it registered with. Each test
 * waits on kernel queries until the widget reaches the expected state. It then checks the order of
 * visible sections, the selected section or the onboarding flag. Hiding and showing go through
 * change transactions on the widget state, and each run is bounded by a ten-second timeout.
 */
package com.jetbrains.toolbox.ui.widget

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.tools.ui.widget.ToolsSectionRenderer
import com.jetbrains.toolbox.platform.workspace.ui.widget.ProjectsSectionRenderer
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.registry.WidgetSectionEntity
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionOrder
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionSpec
import com.jetbrains.toolbox.ui.widget.state.WidgetSectionStateEntity
import com.jetbrains.toolbox.ui.widget.state.WidgetStateEntity
import fleet.kernel.change
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class WidgetSectionsTest {
  private val tools = SectionId("tools")
  private val projects = SectionId("projects")
  /**
   * Both flags start false, so neither section is visible until a test sets its flag.
   */
  private val toolsContent = MutableStateFlow(false)
  private val projectsContent = MutableStateFlow(false)

  /** Runs [block] with the widget's workers started over the tools and projects sections, as the UI module does. */
  private fun withWidget(block: suspend () -> Unit) {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    try {
      val kernel = initializeKernel(scope, false, listOf(WidgetSectionEntity, WidgetSectionStateEntity, WidgetStateEntity), Files.createTempDirectory("widget"))
      // Adding the kernel to the scope's context lets the workers launched below run against it.
      val workers = CoroutineScope(scope.coroutineContext + kernel)
      workers.manageWidgetLayout()
      workers.dismissOnboardingOnFirstContent()
      workers.registerWidgetSections(listOf(
        WidgetSectionSpec(tools, trl("Tools"), WidgetSectionOrder.First, ToolsSectionRenderer(), toolsContent),
        WidgetSectionSpec(projects, trl("Projects"), WidgetSectionOrder.After(tools), ProjectsSectionRenderer(), projectsContent),
      ))
      // The block runs in the kernel's context, so its queries and change transactions reach the
      // same kernel; the timeout fails a test whose awaited state never arrives.
      runBlocking(kernel) { withTimeout(10_000) { block() } }
    } finally {
      scope.cancel()
    }
  }

  /**
   * Turns value into a kernel query whose results form a flow, and suspends until until accepts
   * one, returning that result.
   */
  private suspend fun <T> awaitWidget(value: () -> T, until: (T) -> Boolean): T = query(value).asValuesFlow().first(until)

  /**
   * Ids of registered sections that are visible, in the order the widget shows them.
   */
  private fun visibleSections() = WidgetSectionStateEntity.orderedVisibleRegistered().map { it.sectionId }

  /**
   * Projects gets content first and is awaited alone, so the order check later shows that the
   * order comes from the declarations, not from arrival.
   */
  private suspend fun showBoth() {
    projectsContent.value = true
    awaitWidget(::visibleSections) { it == listOf(projects) }
    toolsContent.value = true
    awaitWidget(::visibleSections) { it.size == 2 }
  }

  @Test
  fun `sections that get content join the widget in their declared order`() = withWidget {
    showBoth()
    assertEquals(listOf(tools, projects), visibleSections())
    // Projects was the first section to show, and it stays selected after tools joins ahead of it.
    assertEquals(projects, WidgetStateEntity.find()?.selectedSectionId)
  }

  @Test
  fun `the onboarding is dismissed once a section has content`() = withWidget {
    toolsContent.value = true
    awaitWidget<Boolean?>({ WidgetStateEntity.find()?.onboardingDismissed }) { it == true }
  }

  @Test
  fun `hiding the selected section selects the next visible one`() = withWidget {
    showBoth()
    // hideSection runs inside a change transaction, which is passed in as this.
    change { WidgetStateEntity.find()!!.hideSection(this, projects) }
    assertEquals(listOf(tools), visibleSections())
    // The hidden section stays registered and is listed among the hidden ones.
    assertEquals(listOf(projects), WidgetStateEntity.find()!!.hiddenRegistered().map { it.sectionId })
    assertEquals(tools, WidgetStateEntity.find()!!.selectedSectionId)
  }

  @Test
  fun `a hidden section shown again from the toolbar goes last and is selected`() = withWidget {
    showBoth()
    change { WidgetStateEntity.find()!!.hideSection(this, tools) }
    // Shown again in its own transaction, tools goes after projects even though its declared order
    // is First.
    change { WidgetStateEntity.find()!!.showSection(this, tools) }
    assertEquals(listOf(projects, tools), visibleSections())
    assertEquals(tools, WidgetStateEntity.find()!!.selectedSectionId)
  }
}
