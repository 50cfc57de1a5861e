/*
 * Drives the stdio template editor view model through a form with two parameters. One is a
 * required token. The other is a multi-value directory list with a default of "/a". Validation
 * must fail and flag the token until it is filled. Adding a second directory grows the field list,
 * and once the form is valid `toConfig` must give each parameter key the list of its values in
 * field order.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameter
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameterType
import com.jetbrains.toolbox.feature.mcp.ui.components.StdioTemplateEditorViewModel
import com.jetbrains.toolbox.feature.mcp.ui.components.TrailingAction
import com.jetbrains.toolbox.i18n.gettext.I18n
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest

class StdioTemplateEditorTest {
  @Test
  fun `a template's parameters become the server's config once the required ones are filled`() = runTest {
    val editor = StdioTemplateEditorViewModel(
      I18n(Locale.ENGLISH), backgroundScope, mapOf(
        "token" to DxtUserConfigParameter(DxtUserConfigParameterType.STRING, "Token", required = true),
        "dirs" to DxtUserConfigParameter(DxtUserConfigParameterType.DIRECTORY, "Directories", multiple = true, default = listOf("/a")),
      )
    )
    // The required token has no value, so validation fails and sets an error on the token field.
    assertFalse(editor.validate())
    assertNotNull(editor.fields.value.first { it.dxtConfig.title == "Token" }.errorState.value)

    editor.fields.value.first { it.dxtConfig.title == "Token" }.valueState.value = UserMcpConfigArgument.ValueArgument("secret")
    (editor.fields.value.first { it.dxtConfig.title == "Directories" }.trailingAction as TrailingAction.Add)()
    // Two fields become three; waiting on the flow for size 3 gives the list that holds the new
    // field, which is last.
    editor.fields.first { it.size == 3 }.last().valueState.value = UserMcpConfigArgument.ValueArgument("/b")

    // Waits until the validity flow emits `true`.
    assertTrue(editor.formIsValid.first { it })
    assertTrue(editor.validate())
    // Values are grouped by parameter key: "dirs" gets its default "/a" and then the added "/b".
    assertEquals(
      mapOf(
        "token" to listOf(UserMcpConfigArgument.ValueArgument("secret")),
        "dirs" to listOf(UserMcpConfigArgument.ValueArgument("/a"), UserMcpConfigArgument.ValueArgument("/b")),
      ),
      editor.toConfig().parameters,
    )
  }
}
