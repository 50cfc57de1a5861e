/*
 * Renders a list of description trees as a spaced column of text, code blocks, bullet lists and
 * clickable fix links. DescriptionList hands each tree to RenderDescriptionTree, which picks a
 * composable by subtype. Plain actions are wrapped as async actions, so every link goes through
 * the same onActionExecute callback. FixAction runs that callback in a coroutine and shows an icon
 * chosen from the Boolean it returns.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.views.BuiltinAction
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.tinylog.kotlin.Logger

@Composable
fun DescriptionList(description: List<DescriptionTree>, interval: Dp = 0.75.unit, onActionExecute: suspend (DescriptionTree.AsyncAction) -> Boolean = { it.action() }) {
  SpacedColumn(interval) {
    for (tree in description) {
      // The wrapper is remembered per onActionExecute, so recomposing with the same callback keeps
      // the same lambda.
      val execute: suspend (DescriptionTree.AsyncAction) -> Boolean = remember(onActionExecute) {
        { onActionExecute(it) }
      }
      RenderDescriptionTree(tree, execute)
    }
  }
}

@Composable
private fun RenderDescriptionTree(tree: DescriptionTree, onActionExecute: suspend (DescriptionTree.AsyncAction) -> Boolean) {
  val i18n = localI18n.current
  when (tree) {
    is DescriptionTree.Text -> {
      Text(tree.text.localize(i18n))
    }
    is DescriptionTree.Code -> {
      CodeBlock(tree.text)
    }
    is DescriptionTree.Bulletpoints -> {
      Bulletpoints(tree.bulletpoints.map { it.localize(i18n) })
    }
    is DescriptionTree.Action -> {
      val text = tree.text.localize(i18n)
      val executeSuspend = remember(onActionExecute, tree) {
        // Wrapping the synchronous action as an AsyncAction keeps its text and lets
        // onActionExecute treat both action kinds alike. Keying on tree rebuilds the wrapper when
        // the action changes.
        suspend { onActionExecute(DescriptionTree.AsyncAction(tree.text) { tree.action.execute() }) }
      }
      FixAction(
        text = text,
        onClick = executeSuspend,
      )
    }
    is DescriptionTree.AsyncAction -> {
      val text = tree.text.localize(i18n)
      val executeSuspend = remember(onActionExecute, tree) {
        suspend { onActionExecute(tree) }
      }
      FixAction(
        text = text,
        onClick = executeSuspend,
      )
    }
    is DescriptionTree.BuiltinAction -> {
      BuiltinAction(tree.action)
    }
  }
}

@Composable
private fun FixAction(text: String, onClick: suspend () -> Boolean) {
  // started is set on the first click and never cleared here, so the link stays disabled after one
  // run.
  var started by remember { mutableStateOf(false) }
  var fixResult by remember { mutableStateOf<Boolean?>(null) }
  val scope = rememberCoroutineScope()
  // A null result means no run has finished yet, so no icon is shown.
  val icon = when (fixResult) {
    true -> GenericImageKeys.checkmark
    false -> GenericImageKeys.warning
    else -> null
  }
  SpacedRow(1.unit, verticalAlignment = Alignment.CenterVertically) {
    if (icon != null) {
      Icon(icon)
    }
    Link(
      text = text,
      enabled = !started,
      onClick = remember(scope, onClick, text) {
        {
          scope.launch {
            // A thrown exception is logged and counted as false, so the warning icon appears and
            // the error does not escape the coroutine.
            fixResult = try {
              started = true
              onClick()
            } catch (e: Throwable) {
              Logger.warn(e, "Fix action: $text failed")
              false
            }
          }
        }
      },
    )
  }
}
