package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.test.Test
import kotlin.test.assertEquals
import org.jetbrains.crystal.theme.CrystalTheme

class HorizontalSplitPaneTest {
  /** The main window feeds each reported width back as the pane's width, as here. */
  @Test
  fun `a drag released while the snap to compact still animates ends at the compact width`() {
    var width by mutableStateOf(200.dp)
    val reports = mutableListOf<Dp>()
    val scene = ImageComposeScene(600, 400, Density(1f)) {
      CrystalTheme {
        HorizontalSplitPane(width, sidebarContent = {}, mainContent = {}, onDragHandleDrag = { reports += it; width = it })
      }
    }
    try {
      var frame = 0L
      fun render() = scene.render(frame++ * 16_000_000L)
      fun pointer(type: PointerEventType, x: Float, pressed: Boolean = true) {
        scene.sendPointerEvent(type, Offset(x, 100f), timeMillis = frame * 16, buttons = PointerButtons(isPrimaryPressed = pressed), button = PointerButton.Primary.takeIf { type != PointerEventType.Move })
        render()
      }
      render()
      // Press on the handle at the sidebar's right edge, drag a little, then left of the compact breakpoint
      pointer(PointerEventType.Press, 203f)
      for (x in listOf(190f, 170f, 150f, 70f)) pointer(PointerEventType.Move, x)
      // The snap animates for 150 ms of frames; its report is sent after 50 ms on the clock
      render()
      render()
      Thread.sleep(300)
      render()
      assertEquals(listOf(CompactSidebarWidth), reports)
      // Released while the animation is half way
      pointer(PointerEventType.Release, 70f, pressed = false)
      repeat(30) { render() }

      assertEquals(CompactSidebarWidth, reports.last())
      assertEquals(CompactSidebarWidth, width)
    } finally {
      scene.close()
    }
  }
}
