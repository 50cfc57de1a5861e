/*
 * Opens a test window or a test dialog through the injected ComposeWindowManager, and both show
 * the same composable content. That content reports the size held in the entity's state and
 * whether the entity is focused.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em

import com.jetbrains.toolbox.TestWindowsProvider
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.ui.components.layout.views.ViewTopSpacer

class TestWindowsProviderImpl(private val windowManager: ComposeWindowManager): TestWindowsProvider {

  override suspend fun showTestWindow() {
    windowManager.showWindow(
      id = WindowId(name = "TestWindow"),
      size = DpSize(600.dp, 600.dp),
      title = "Test Window"
    ) {
      // The lambda's argument is the WindowEntity that TestContent reads.
      TestContent(it)
    }
  }

  override suspend fun showTestDialog() {
    // Same content as the window, but 600 by 450 instead of 600 by 600.
    windowManager.showDialog(
      id = WindowId(name = "TestDialog"),
      size = DpSize(600.dp, 450.dp),
      title = "Test Dialog"
    ) {
      TestContent(it)
    }
  }

  @Composable
  private fun TestContent(descriptor: WindowEntity) {
    Column(Modifier.fillMaxSize()) {
      Row(Modifier.fillMaxWidth()) {
        // The spacer gets its own full-width row so it sits above the centered text.
        ViewTopSpacer()
      }
      // Filling the rest of the column lets the text center vertically below the spacer.
      Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
          // The size is destructured into its two components, shown as width and height.
          val (width, height) = descriptor.state.size
          Text("My size is $width x $height", fontSize = 2.em)
          Text("I am ${if (descriptor.isFocused) "focused" else "not focused"}", fontSize = 2.em)
        }
      }
    }
  }
}
