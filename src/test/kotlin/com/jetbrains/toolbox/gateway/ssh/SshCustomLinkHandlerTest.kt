/*
 * Checks SshCustomLinkHandler.createEnvironment. It reads host, user and port from the `h`, `u`
 * and `p` query parameters, asks InternalDialogService to confirm, and on a yes returns an ssh
 * command line plus the launch and project hints. Answer is a scripted dialog that records each
 * question and replies with a fixed choice.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.gateway.InternalDialogService
import com.jetbrains.toolbox.gateway.ParameterResult
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

/** A `jetbrains://gateway/ssh/environment?h=&u=&p=` link adds an SSH environment once the user confirms it. */
class SshCustomLinkHandlerTest {
  /**
   * Every environment question is appended to asked before the fixed reply is returned. The tests
   * use this to prove whether the dialog was reached. The parameter dialog is never under test and
   * returns an empty result.
   */
  private class Answer(val confirm: Boolean) : InternalDialogService {
    val asked = mutableListOf<Triple<String, String?, Int?>>()
    override suspend fun showEnvironmentAdditionDialog(host: String, user: String?, port: Int?): Boolean {
      asked += Triple(host, user, port)
      return confirm
    }
    override suspend fun showAddNewParameterDialog(title: LocalizableString) = ParameterResult(null, null)
  }

  @Test
  fun `confirmed link gives the connection string and what to open`() = runBlocking {
    val dialog = Answer(confirm = true)
    // The `!!` fails the test with a NullPointerException if a confirmed link gave no result.
    val result = SshCustomLinkHandler.createEnvironment(
      URI("jetbrains://gateway/ssh/environment?h=dev.example.test&u=alice&p=2222&launchIde=true&projectHint=/src/app"), dialog,
    )!!
    assertEquals(listOf<Triple<String, String?, Int?>>(Triple("dev.example.test", "alice", 2222)), dialog.asked)
    // The port comes first as `-p 2222`, followed by `user@host`.
    assertEquals("ssh -p 2222 alice@dev.example.test", result.connectionString)
    // launchIde and projectHint are copied from the link's query unchanged.
    assertEquals(true, result.launchIde)
    assertEquals("/src/app", result.projectHint)
  }

  @Test
  fun `declined link adds nothing, a bad port is refused before asking`() = runBlocking {
    // A link with only a host, answered no, yields null.
    assertNull(SshCustomLinkHandler.createEnvironment(URI("jetbrains://gateway/ssh/environment?h=dev.example.test"), Answer(confirm = false)))
    val dialog = Answer(confirm = true)
    // Port 99999 throws IllegalArgumentException.
    assertFailsWith<IllegalArgumentException> {
      SshCustomLinkHandler.createEnvironment(URI("jetbrains://gateway/ssh/environment?h=dev.example.test&p=99999"), dialog)
    }
    // The empty record shows the port is checked before the user is asked.
    assertEquals(emptyList<Triple<String, String?, Int?>>(), dialog.asked)
  }
}
