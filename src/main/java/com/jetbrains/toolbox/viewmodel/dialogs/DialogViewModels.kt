package com.jetbrains.toolbox.viewmodel.dialogs

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.manager.AlertLevel
import com.jetbrains.toolbox.manager.AuthenticationDialogResult
import com.jetbrains.toolbox.manager.InputType
import com.jetbrains.toolbox.manager.MultipleAnswerDialogHandle
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A dialog DialogManagerImpl shows; DialogHost draws it by its type. Each one hands the user's
 * answer to its callback.
 */
sealed interface DialogViewModel

/**
 * A dialog that stays open for several answers; [inputRequests] holds the question waiting for
 * one, or null between questions.
 */
sealed interface MultipleAnswerDialogViewModel : DialogViewModel {
    val inputRequests: StateFlow<PopupInputRequest?>

    /**
     * Called with the user's answer to the current question.
     */
    class PopupInputRequest(private val answer: CompletableDeferred<AuthenticationDialogResult>) : (AuthenticationDialogResult) -> Unit {
        override fun invoke(result: AuthenticationDialogResult) {
            answer.complete(result)
        }
    }
}

/**
 * What DialogManagerImpl.showDialog needs: the view model to publish and how to wait until the
 * dialog is closed.
 */
class InternalDialogRepresentation(val viewModel: DialogViewModel, val awaitClosed: suspend () -> Unit)

/**
 * Each request publishes a new question and waits for its answer; close ends the dialog and
 * cancels the question still waiting, so its request returns.
 */
internal class MultipleAnswerDialogHandleImpl(
    private val inputRequests: MutableStateFlow<MultipleAnswerDialogViewModel.PopupInputRequest?>,
    private val closed: CompletableDeferred<Unit>,
) : MultipleAnswerDialogHandle {
    override suspend fun request(): AuthenticationDialogResult {
        val answer = CompletableDeferred<AuthenticationDialogResult>()
        inputRequests.value = MultipleAnswerDialogViewModel.PopupInputRequest(answer)
        try {
            return answer.await()
        } finally {
            inputRequests.value = null
        }
    }

    override fun close() {
        inputRequests.value?.invoke(AuthenticationDialogResult.Cancel)
        closed.complete(Unit)
    }
}

class AuthenticationDialogViewModel(
    val environmentId: String,
    val body: StateFlow<String>,
    val error: StateFlow<String>,
    override val inputRequests: StateFlow<MultipleAnswerDialogViewModel.PopupInputRequest?>,
) : MultipleAnswerDialogViewModel

class SshEnvironmentAdditionDialogViewModel(val host: String, val user: String?, val port: Int?, val answer: (Boolean) -> Unit) : DialogViewModel

class NewParameterDialogViewModel(val title: LocalizableString, val providerName: String, val answer: (Pair<String, String>?) -> Unit) : DialogViewModel

class ConcurrentAgentConnectionDialogViewModel(val address: String, val hostIdentity: String, val answer: (Boolean) -> Unit) : DialogViewModel

class AgentQuitWithConcurrentConnectionDialogViewModel(val address: String, val hostIdentity: String, val answer: (Boolean) -> Unit) : DialogViewModel

class SshAgentAdditionConfirmationViewModel(val keyPath: String, val answer: (Boolean) -> Unit) : DialogViewModel

class SshFingerprintConfirmationViewModel(val prompt: String, val fingerprint: String?, val host: String?, val answer: (Boolean) -> Unit) : DialogViewModel

class ToolInstallationMayFailDialogViewModel(val reason: String, val answer: (Boolean) -> Unit) : DialogViewModel

class SshAddFailureDialogViewModel(val keyPath: String, val reason: String, val answer: () -> Unit) : DialogViewModel

class AlertDialogViewModel(
    val providerName: String?,
    val alertLevel: AlertLevel,
    val title: LocalizableString,
    val content: List<DescriptionTree>,
    val okButtonText: LocalizableString,
    val answer: () -> Unit,
) : DialogViewModel

class InputDialogViewModel(
    val providerName: String?,
    val title: LocalizableString,
    val content: List<DescriptionTree>,
    val inputType: InputType,
    val initialValue: String?,
    val okButtonText: LocalizableString,
    val cancelButtonText: LocalizableString,
    val answer: (String?) -> Unit,
) : DialogViewModel

class GatewayErrorDialogViewModel(
    val providerName: String,
    val devEnvironmentId: String?,
    val okButtonText: LocalizableString,
    val error: Throwable,
    val answer: () -> Unit,
) : DialogViewModel

class ConfirmationDialogViewModel(
    val providerName: String?,
    val title: LocalizableString,
    val content: List<DescriptionTree>,
    val okButtonText: LocalizableString,
    val cancelButtonText: LocalizableString,
    val answer: (Boolean) -> Unit,
) : DialogViewModel
