/*
 * Answers SSH prompts for one dev environment by showing dialogs and caching passwords per host. A
 * password prompt first replays a stored password, and a typed answer is stored for later;
 * reportError clears the store so the next prompt asks again. Password and passphrase prompts in
 * one session share a single authentication dialog kept in authDialogs, which later prompts reuse
 * with a new body until onAuthSessionClose closes it. dialogStack counts open dialogs and drives
 * dialogVisible: fingerprint dialogs hold a count only while the call runs, and auth dialogs hold
 * one from creation until session close.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.app.daemon.openssh.SshPrompt
import com.jetbrains.app.daemon.openssh.SshPromptAnswer
import com.jetbrains.app.daemon.openssh.SshPromptHandler
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findEnvironment
import com.jetbrains.toolbox.manager.AuthenticationDialogResult
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.MultipleAnswerDialogHandle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * [SshPromptHandler] implementation that delegates dialogs to [DialogManager] and stores the
 * password in [SshPasswordStore]. Dialogs are shown directly and the answer resolves the call.
 */
class ToolboxSshPromptHandlerImpl(
  private val devEnvironmentId: DevEnvironmentId,
  private val devEnvironmentManager: DevEnvironmentManager,
  private val dialogManager: DialogManager,
  private val passwordStore: SshPasswordStore,
) : SshPromptHandler {

  /**
   * Keeps a live dialog handle together with the flows it renders, so later prompts and errors in
   * the same session update that dialog instead of opening another.
   */
  private data class AuthDialogState(
    val handle: MultipleAnswerDialogHandle,
    val errorState: MutableStateFlow<String>,
    val bodyState: MutableStateFlow<String>,
  )

  /**
   * Keyed by session id and always replaced through update, so concurrent sessions do not drop
   * each other's entries.
   */
  private val authDialogs = MutableStateFlow<Map<String, AuthDialogState>>(emptyMap())

  /** Number of SSH dialogs currently shown. */
  private val dialogStack = MutableStateFlow(0)

  /** `true` while at least one SSH dialog is visible. */
  val dialogVisible: Flow<Boolean>
    get() = dialogStack.map { it > 0 }.distinctUntilChanged()

  /**
   * The finally block undoes the increment even when the block throws or the coroutine is
   * cancelled, so the count cannot stay raised.
   */
  private inline fun <T> withDialogCounter(block: () -> T): T {
    dialogStack.update { it + 1 }
    try {
      return block()
    } finally {
      dialogStack.update { it - 1 }
    }
  }

  override suspend fun handle(sessionId: String, prompt: SshPrompt.Password): SshPromptAnswer.Auth {
    // A stored password for this host is returned without any dialog being shown.
    val savedPassword = passwordStore.getPassword(devEnvironmentId, prompt.host)
    if (savedPassword != null) return SshPromptAnswer.Auth.Answer(savedPassword)

    val answer = handleAuth(sessionId, prompt)
    // Only a typed answer is stored; Cancel and Skip leave the store unchanged.
    if (answer is SshPromptAnswer.Auth.Answer) {
      passwordStore.storePassword(devEnvironmentId, prompt.host, answer.value)
    }
    return answer
  }

  override suspend fun handle(sessionId: String, prompt: SshPrompt.Passphrase): SshPromptAnswer.Auth {
    return handleAuth(sessionId, prompt)
  }

  override suspend fun handle(sessionId: String, prompt: SshPrompt.Fingerprint): SshPromptAnswer.Fingerprint {
    val answer = withDialogCounter {
      dialogManager.showSshFingerprintConfirmationDialog(prompt.originalPrompt, prompt.host, prompt.fingerprint)
    }
    return if (answer) {
      SshPromptAnswer.Fingerprint.YES
    } else {
      SshPromptAnswer.Fingerprint.NO
    }
  }

  override suspend fun shouldAddKeyToSshAgent(keyPath: String): Boolean {
    return dialogManager.showSshAgentAdditionConfirmationDialog(keyPath)
  }

  override suspend fun notifyAddKeyToAgentFailed(keyPath: String, error: String) {
    dialogManager.showSshAddFailureDialog(keyPath, error)
  }

  override suspend fun reportError(sessionId: String, error: String) {
    val state = authDialogs.value[sessionId]
    // This is null when the session never showed a dialog; the store is still cleared below.
    state?.errorState?.value = error

    // Forgetting the stored password makes the next password prompt show a dialog instead of
    // replaying the rejected value. This also applies to sessions that never showed a dialog.
    passwordStore.forgetPassword(devEnvironmentId)
  }

  override suspend fun onAuthSessionClose(sessionId: String) {
    // getAndUpdate returns the map from before the removal, so only the call that actually removed
    // the entry closes the handle and decrements; closing the same session a second time does
    // nothing.
    val old = authDialogs.getAndUpdate { it - sessionId }
    old[sessionId]?.let { state ->
      state.handle.close()
      dialogStack.update { it - 1 }
    }
  }

  suspend fun collectDialogVisibility(handler: suspend () -> Unit) {
    dialogVisible.collectLatest { visible ->
      if (visible) handler()
    }
  }

  private suspend fun handleAuth(sessionId: String, prompt: SshPrompt): SshPromptAnswer.Auth {
    // An existing dialog for this session is reused, and only its body changes to the new prompt
    // text.
    val dialog = authDialogs.value[sessionId]?.apply {
      bodyState.value = prompt.originalPrompt
    } ?: run {
      // Decremented when the auth session is closed.
      dialogStack.update { it + 1 }
      val errorState = MutableStateFlow("")
      val bodyState = MutableStateFlow(prompt.originalPrompt)
      val newDialog = dialogManager.showAuthenticationDialog(
        devEnvironmentId = devEnvironmentId.environmentId,
        body = bodyState,
        error = errorState,
      )
      val state = AuthDialogState(handle = newDialog, errorState = errorState, bodyState = bodyState)
      authDialogs.update { it + (sessionId to state) }
      state
    }

    val result = dialog.handle.request()

    // Clears any earlier error so it is not shown again with the next prompt in this dialog.
    dialog.errorState.value = ""

    return when (result) {
      is AuthenticationDialogResult.Answer -> SshPromptAnswer.Auth.Answer(result.answer)
      AuthenticationDialogResult.Cancel -> {
        // If the environment is not found, the prompt is just cancelled.
        val environment = devEnvironmentManager.findEnvironment(devEnvironmentId) ?: return SshPromptAnswer.Auth.Cancel
        // singleOrNull gives null for zero or several Connectable features, so a disconnect
        // happens only when exactly one exists.
        environment.getFeatures()?.filterIsInstance<DevEnvironmentFeature.Connectable>()?.singleOrNull()?.disconnect()
        SshPromptAnswer.Auth.Cancel
      }
      AuthenticationDialogResult.Skip -> SshPromptAnswer.Auth.Skip
    }
  }
}
