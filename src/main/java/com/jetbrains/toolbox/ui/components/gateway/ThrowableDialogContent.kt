/*
 * Builds the body of an error dialog from a throwable, picking a layout by its type. Connection
 * composites and environment errors share one renderer that shows a bold localized title and an
 * optional description, framing each entry separately when there are several; other throwables
 * show their class name and message.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ErrorMessage
import org.jetbrains.crystal.layout.SpacedColumn

@Composable
internal fun ThrowableDialogContent(providerName: String?, t: Throwable) {
  when (t) {
    is ConnectionError.CompositeError -> EnvironmentErrorComponent(providerName, t.errors)
    is EnvironmentError -> EnvironmentErrorComponent(providerName, listOf(t))
    else -> DefaultThrowableComponent(providerName, t)
  }
}

@Composable
private fun EnvironmentErrorComponent(providerName: String?, errors: List<EnvironmentError>) {
  val i18n = LocalI18n.current

  // if the error is a composite error, we print each error message separately.
  if (errors.size == 1) {
    val error = errors.single()
    SpacedColumn(1.unit) {
      Text(
        prefixedDialogTitle(providerName, error.localized.localize(i18n)),
        fontWeight = FontWeight.Bold
      )

      error.description?.let { description ->
        DescriptionList(description)
      }
    }
  } else {
    SpacedColumn(1.unit) {
      errors.forEach {
        // Recursing with a one-element list lands in the single-error branch, so three errors give
        // three framed blocks, each with its own title.
        ErrorMessage { EnvironmentErrorComponent(providerName, listOf(it)) }
      }
    }
  }
}

@Composable
private fun DefaultThrowableComponent(providerName: String?, t: Throwable) {
  SpacedColumn(1.unit) {
    Text(
      prefixedDialogTitle(providerName, t::class.java.simpleName),
      fontWeight = FontWeight.Bold
    )
    // also hands back the message, so the fallback runs only when message is null; an empty
    // message still renders as empty text.
    t.message?.also { message ->
      Text(message)
    } ?: Text(LocalI18n.current.tr("Unknown error: {{error}}", "error" to t::class.java.simpleName))
  }
}
