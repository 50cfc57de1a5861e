/*
 * Shows modal dialogs one at a time by publishing each dialog's view model to a state flow, then
 * suspending until that dialog reports that it closed. A mutex makes the dialogs take turns: a
 * second request waits until the first one closes and the flow is reset to null. Most methods
 * build a view model around a CompletableDeferred, and completing it both closes the dialog and
 * supplies the caller's result. The authentication dialog instead returns a handle at once and
 * shows the dialog in a coroutine launched on the injected scope.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.manager.AlertLevel
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.InputType
import com.jetbrains.toolbox.manager.MultipleAnswerDialogHandle
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class DialogManagerImpl(
    private val scope: CoroutineScope,
    private val uiGlobalState: UIGlobalState,
) : DialogManager {
    /**
     * Held from the moment a dialog is published until it closes, so concurrent show calls wait
     * here and run one after another.
     */
    private val dialogMutex = Mutex()

    /**
     * Holds the view model of the dialog currently shown, or null when no dialog is shown; only
     * showDialog writes it.
     */
    val dialogRequests = MutableStateFlow<DialogViewModel?>(null)

    suspend fun showDialog(repr: InternalDialogRepresentation) = dialogMutex.withLock {
        try {
            Logger.info("Showing dialog of type: ${repr.viewModel::class.java.name}")
            dialogRequests.value = repr.viewModel

            // Sent only after the view model is already in dialogRequests, so the event is
            // processed while the dialog is already published.
            uiGlobalState.processEvent(UIEvent.Activate)
            // Suspends until the dialog's close callback returns, and the mutex stays locked for
            // this whole time.
            repr.awaitClosed()
        } finally {
            // Runs in finally, so the flow is cleared even when the wait is cancelled or throws;
            // otherwise a stale dialog would stay published after the lock is released.
            dialogRequests.value = null
            Logger.info("Closing dialog of type: ${repr.viewModel::class.java.name}")
        }
    }

    override suspend fun showAuthenticationDialog(
        devEnvironmentId: String,
        body: StateFlow<String>,
        error: StateFlow<String>,
    ): MultipleAnswerDialogHandle {
        // The view model gets only a read-only view of this flow, while the handle holds the
        // mutable flow.
        val internalInputRequests = MutableStateFlow<MultipleAnswerDialogViewModel.PopupInputRequest?>(null)
        val closed = CompletableDeferred<Unit>()
        val viewModel = AuthenticationDialogViewModel(devEnvironmentId, body, error, internalInputRequests.asStateFlow())

        val internalRepr = InternalDialogRepresentation(
            viewModel,
            { closed.await() }
        )
        val handle = MultipleAnswerDialogHandleImpl(internalInputRequests, closed)

        // Launched instead of awaited, so the caller gets the handle while the dialog is still
        // open; the dialog stays up until the closed deferred, which is shared with the handle,
        // completes.
        scope.launch {
            showDialog(internalRepr)
        }

        return handle
    }

    override suspend fun showSshEnvironmentAdditionDialog(host: String, user: String?, port: Int?): Boolean {
        return dialogFactory { answer -> SshEnvironmentAdditionDialogViewModel(host, user, port, answer::complete) }
    }

    override suspend fun showNewParameterDialog(
        title: LocalizableString,
        providerName: String,
    ): Pair<String, String>? {
        return dialogFactory { answer -> NewParameterDialogViewModel(title, providerName, answer::complete) }
    }

    override suspend fun showConcurrentConnectionDialog(address: String, hostIdentity: String): Boolean {
        return dialogFactory { answer -> ConcurrentAgentConnectionDialogViewModel(address, hostIdentity, answer::complete) }
    }

    // The answer is bound to the caller's job, so it gets cancelled together with the caller
    private suspend fun <T> withAnswer(block: suspend (CompletableDeferred<T>) -> T): T {
        val completable = CompletableDeferred<T>(currentCoroutineContext().job)
        return block(completable)
    }


    /**
     * The factory must wire answer's complete into the view model's callback, because that single
     * completion both closes the dialog and becomes the return value. For example, answering a
     * confirmation dialog with true completes answer with true, awaitClosed returns, the lock is
     * freed, and showConfirmationDialog returns true.
     */
    private suspend fun <T> dialogFactory(viewModelFactory: (CompletableDeferred<T>) -> DialogViewModel): T {
        return withAnswer { answer ->
            showDialog(InternalDialogRepresentation(viewModelFactory(answer), { answer.await() }))
            // Once showDialog has returned normally, answer is already complete, so this await
            // returns the stored value without suspending.
            answer.await()
        }
    }

    override suspend fun showSshAgentAdditionConfirmationDialog(keyPath: String): Boolean {
        return dialogFactory { answer -> SshAgentAdditionConfirmationViewModel(keyPath, answer::complete) }
    }

    override suspend fun showSshFingerprintConfirmationDialog(
        prompt: String,
        host: String?,
        fingerprint: String?,
    ): Boolean {
        return dialogFactory { answer -> SshFingerprintConfirmationViewModel(prompt, fingerprint, host, answer::complete) }
    }

    override suspend fun showToolInstallationMayFailDialog(reason: String): Boolean {
        return dialogFactory { answer -> ToolInstallationMayFailDialogViewModel(reason, answer::complete) }
    }

    override suspend fun showSshAddFailureDialog(keyPath: String, reason: String) {
        // Dialogs that return nothing complete the deferred with Unit from a no-argument callback,
        // so their only effect is to close the dialog.
        return dialogFactory { answer -> SshAddFailureDialogViewModel(keyPath, reason) { answer.complete(Unit) } }
    }

    override suspend fun showShouldQuitServerWithConcurrentConnectionDialog(
        address: String,
        hostIdentity: String,
    ): Boolean {
        return dialogFactory { answer -> AgentQuitWithConcurrentConnectionDialogViewModel(address, hostIdentity, answer::complete) }
    }

    override suspend fun showAlertDialog(
        alertLevel: AlertLevel,
        title: LocalizableString,
        message: List<DescriptionTree>,
        okButtonText: LocalizableString,
        providerName: String?,
    ) {
        return dialogFactory { answer ->
            AlertDialogViewModel(providerName, alertLevel, title, message, okButtonText) { answer.complete(Unit) }
        }
    }

    override suspend fun showInputDialog(
        title: LocalizableString,
        message: List<DescriptionTree>,
        inputType: InputType,
        initialValue: String?,
        okButtonText: LocalizableString,
        cancelButtonText: LocalizableString,
        providerName: String?,
    ): String? {
        return dialogFactory { answer ->
            InputDialogViewModel(providerName, title, message, inputType, initialValue, okButtonText, cancelButtonText, answer::complete)
        }
    }

    override suspend fun showGatewayErrorDialog(
        providerName: String,
        devEnvironmentId: String?,
        okButtonText: LocalizableString,
        error: Throwable,
    ) {
        // The call suspends until the view model invokes its callback and the dialog is closed.
        return dialogFactory { answer ->
            GatewayErrorDialogViewModel(providerName, devEnvironmentId, okButtonText, error) { answer.complete(Unit) }
        }
    }

    override suspend fun showConfirmationDialog(
        title: LocalizableString,
        message: List<DescriptionTree>,
        confirmButtonText: LocalizableString,
        cancelButtonText: LocalizableString,
        providerName: String?,
    ): Boolean {
        // The result is whatever Boolean the view model passes to answer's complete.
        return dialogFactory { answer ->
            ConfirmationDialogViewModel(providerName, title, message, confirmButtonText, cancelButtonText, answer::complete)
        }
    }
}
