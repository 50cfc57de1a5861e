/*
 * Checks ToolboxSshPromptHandlerImpl against a real DialogManagerImpl, finding each shown dialog
 * through its dialogRequests flow. The host-key question must reach a fingerprint dialog and carry
 * the user's answer back. A passphrase dialog must be withdrawn when its session closes. A
 * remembered password the server rejects must not be offered again. The handler call runs in async
 * because it suspends until the dialog is answered, while the test body plays the user.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.app.daemon.openssh.SshPrompt
import com.jetbrains.app.daemon.openssh.SshPromptAnswer
import com.jetbrains.app.daemon.openssh.impl.SshAuthenticationManager
import com.jetbrains.app.daemon.openssh.impl.SshPromptParser
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.UIGlobalStateManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.viewmodel.dialogs.AuthenticationDialogViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl
import com.jetbrains.toolbox.viewmodel.dialogs.SshFingerprintConfirmationViewModel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeout

class ToolboxSshPromptHandlerImplTest {
    @Test
    fun `ssh's host key question shows the host and the key's fingerprint in their places, and the answer goes back`() = runBlocking {
        val dialogs = DialogManagerImpl(this, UIGlobalStateManager())
        val handler = ToolboxSshPromptHandlerImpl(DevEnvironmentId(DevEnvironmentProviderId("ssh"), "root@box"), fake(), dialogs, SshPasswordStore(fake()))
        // The real parser reads ssh's own text. The expected fingerprint lacks the sentence's
        // trailing dot, so the parser must drop it.
        val prompt = SshPromptParser.parse(
            "The authenticity of host '[127.0.0.1]:2204 ([127.0.0.1]:2204)' can't be established.\n" +
                "ED25519 key fingerprint is SHA256:Qm9vdEtleQ.\nAre you sure you want to continue connecting (yes/no/[fingerprint])?"
        ) as SshPrompt.Fingerprint
        val answer = async { handler.handle("s1", prompt) }

        // filterIsInstance ignores any other dialog and waits for the first fingerprint
        // confirmation, for at most 10 seconds.
        val dialog = withTimeout(10_000) { dialogs.dialogRequests.filterIsInstance<SshFingerprintConfirmationViewModel>().first() }
        assertEquals(prompt.host to prompt.fingerprint, dialog.host to dialog.fingerprint)
        assertEquals("SHA256:Qm9vdEtleQ", dialog.fingerprint)
        // A true answer must come back as YES from the pending handle call.
        dialog.answer(true)
        assertEquals(SshPromptAnswer.Fingerprint.YES, answer.await())
    }

    @Test
    fun `a passphrase question still open when its ssh session ends goes back unanswered instead of waiting for ever`() = runTest {
        val dialogs = DialogManagerImpl(backgroundScope, UIGlobalStateManager())
        val environments = fake<DevEnvironmentManager>("getProviders" to MutableStateFlow(emptyList<Any>()))
        val handler = ToolboxSshPromptHandlerImpl(DevEnvironmentId(DevEnvironmentProviderId("ssh"), "rb@box"), environments, dialogs, SshPasswordStore(fake()))
        // The session "s1" ties the connection to this handler. handleAskpass below routes the
        // passphrase text to it by that id.
        val sessions = SshAuthenticationManager().apply { createSession("s1", SshConnectionId("rb@box:22#1"), handler, false) }
        val answer = backgroundScope.async { sessions.handleAskpass("s1", "Enter passphrase for key '/home/rb/.ssh/id_ed25519': ") }
        // Reaching this line means the passphrase prompt is now waiting on an open authentication
        // dialog.
        dialogs.dialogRequests.filterIsInstance<AuthenticationDialogViewModel>().first()

        // The connection check gave up and its ssh ended: the session closes with the dialog unanswered.
        sessions.closeSession("s1")
        // runCurrent runs only the tasks already due without moving virtual time. Completion
        // therefore comes from the close, not from a timeout.
        runCurrent()
        assertTrue(answer.isCompleted, "the askpass question still waits")
        assertNull(answer.await())
        // A null request shows the dialog was withdrawn as well.
        assertNull(dialogs.dialogRequests.value)
    }

    @Test
    fun `a remembered password that the server rejects is forgotten, so the next prompt asks the user`() = runTest {
        val dialogs = DialogManagerImpl(backgroundScope, UIGlobalStateManager())
        val keychain = mutableMapOf<String, String>()
        // The fake keychain stores args[0] to args[1] on writeToKeychain. Any other call returns
        // the entry stored under args[0].
        val passwords = SshPasswordStore(fake<Keychain> { name, args ->
            if (name == "writeToKeychain") keychain.put(args[0] as String, args[1] as String) else keychain[args[0] as String]
        })
        val id = DevEnvironmentId(DevEnvironmentProviderId("ssh"), "rb@box")
        // The password is remembered for this environment and host "box" before the handler
        // exists.
        passwords.storePassword(id, "box", "old secret")
        val handler = ToolboxSshPromptHandlerImpl(id, fake(), dialogs, passwords)
        val prompt = SshPrompt.Password("rb@box's password: ", "box")
        // The first prompt is answered from the store without any dialog.
        assertEquals(SshPromptAnswer.Auth.Answer("old secret"), handler.handle("s1", prompt))

        // The server says "Permission denied" and asks again in the same session.
        handler.reportError("s1", "Authentication failed")
        val answer = backgroundScope.async { handler.handle("s1", prompt) }
        runCurrent()
        // The second prompt in that session opens an authentication dialog, and handle stays
        // suspended waiting for it.
        assertIs<AuthenticationDialogViewModel>(dialogs.dialogRequests.value)
        assertFalse(answer.isCompleted, "the rejected password was given again")
    }
}
