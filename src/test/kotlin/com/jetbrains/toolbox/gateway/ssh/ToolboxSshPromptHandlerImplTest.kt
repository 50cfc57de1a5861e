package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.app.daemon.openssh.SshPrompt
import com.jetbrains.app.daemon.openssh.SshPromptAnswer
import com.jetbrains.app.daemon.openssh.impl.SshPromptParser
import com.jetbrains.toolbox.UIGlobalStateManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl
import com.jetbrains.toolbox.viewmodel.dialogs.SshFingerprintConfirmationViewModel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ToolboxSshPromptHandlerImplTest {
    @Test
    fun `ssh's host key question shows the host and the key's fingerprint in their places, and the answer goes back`() = runBlocking {
        val dialogs = DialogManagerImpl(this, UIGlobalStateManager())
        val handler = ToolboxSshPromptHandlerImpl(DevEnvironmentId(DevEnvironmentProviderId("ssh"), "root@box"), fake(), dialogs, SshPasswordStore(fake()))
        val prompt = SshPromptParser.parse(
            "The authenticity of host '[127.0.0.1]:2204 ([127.0.0.1]:2204)' can't be established.\n" +
                "ED25519 key fingerprint is SHA256:Qm9vdEtleQ.\nAre you sure you want to continue connecting (yes/no/[fingerprint])?"
        ) as SshPrompt.Fingerprint
        val answer = async { handler.handle("s1", prompt) }

        val dialog = withTimeout(10_000) { dialogs.dialogRequests.filterIsInstance<SshFingerprintConfirmationViewModel>().first() }
        assertEquals(prompt.host to prompt.fingerprint, dialog.host to dialog.fingerprint)
        assertEquals("SHA256:Qm9vdEtleQ", dialog.fingerprint)
        dialog.answer(true)
        assertEquals(SshPromptAnswer.Fingerprint.YES, answer.await())
    }
}
