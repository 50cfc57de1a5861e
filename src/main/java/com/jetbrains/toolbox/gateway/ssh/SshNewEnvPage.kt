/*
 * Backs the page for adding an SSH connection: one text field takes user@host, a host or an SSH
 * command line, and a Create button turns it into an Endpoint and hands it to the injected
 * creation callback. Autocompletion items come from the SSH cache provider plus one provider per
 * imported config set, and are recomputed whenever the imported configurations flow changes.
 * Validation, endpoint building and file checks report through a shared error row and an error
 * marker on the input field. A finished creation comes back through onCreatedEnvironment, which
 * shows a connection error or an "already exists" link, or forwards the error to the notifier.
 * Atomic job references stop a new creation or opening from starting while the previous one is
 * still active.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.api.ui.components.ActionLinkField
import com.jetbrains.toolbox.api.ui.components.ActionLinkFieldMutable
import com.jetbrains.toolbox.api.ui.components.AutocompleteTextField
import com.jetbrains.toolbox.api.ui.components.AutocompleteTextFieldMutable
import com.jetbrains.toolbox.api.ui.components.CallToActionField
import com.jetbrains.toolbox.api.ui.components.CallToActionFieldMutable
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.api.ui.components.RowGroup
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.api.ui.components.ValidationErrorField
import com.jetbrains.toolbox.api.ui.components.ValidationErrorFieldMutable
import com.jetbrains.toolbox.api.ui.components.ValidationResult
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.DuplicateEnvironmentError
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.gateway.ssh.autocompletion.AutocompletionData
import com.jetbrains.toolbox.gateway.ssh.autocompletion.ImportedSshAutocompletionProvider
import com.jetbrains.toolbox.gateway.ssh.autocompletion.SshAutocompletionProvider
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigs
import com.jetbrains.toolbox.gateway.ssh.hints.IdePathsService
import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import com.jetbrains.toolbox.gateway.ssh.parser.ParsingResult
import com.jetbrains.toolbox.gateway.ssh.parser.SshConnectionStringParser
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.image.ImageResource

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.Json

import okio.FileSystem
import okio.Path.Companion.toPath

import org.tinylog.kotlin.Logger

/**
 * UiPage whose state lives in mutable flows and fields that the Toolbox UI reads; isBusy is true
 * from the moment a creation job starts until the job reports back or the page is cancelled.
 */
class SshNewEnvPage(
  private val toolboxUi: ToolboxUi,
  override val iconResource: ImageResource,
  private val sshCacheAutocompletionProvider: SshAutocompletionProvider,
  private val importedConfigurations: StateFlow<List<ImportedSshConfigs>>,
  private val idePathsService: IdePathsService,
  private val json: Json,
  private val createEnvironment: (
    environmentName: String?,
    endpoint: Endpoint,
    onEndJobCreation: () -> Unit,
    onEnd: (environmentId: String, error: EnvironmentError?) -> Unit,
  ) -> Job,
  private val openEnvironmentPage: (environmentId: String) -> Job,
  private val fs: FileSystem,
  private val pluginScope: CoroutineScope,
  private val i18n: LocalizableStringFactory,
) : UiPage(i18n.ptrl("New SSH Connection")) {
  override val isBusy: MutableStateFlow<Boolean> = MutableStateFlow(false)

  // get the user name from the system
  private var defaultUser: String = System.getProperty("user.name") ?: ""

  // The default host can be provided through an environment variable.
  private val defaultHost: String = System.getenv("TOOLBOX_GATEWAY_SSH_PLUGIN_DEFAULT_SSH_HOST") ?: ""

  /**
   * Id of an existing environment to highlight after a creation reports a duplicate; null when
   * nothing is highlighted.
   */
  private val highlightEnvironmentId: MutableStateFlow<String?> = MutableStateFlow(null)
  /**
   * Holds the running creation job so addNewEnvironment can refuse to start a second one and
   * cancel() can stop it; it is set back to null when that job completes.
   */
  private val connectionJob = AtomicReference<Job?>(null)
  /**
   * Set by the host through setActionErrorNotifier; it receives creation errors that are neither
   * connection nor duplicate errors, and those errors are dropped while it is null.
   */
  private var errorNotifier: ((Throwable) -> Unit)? = null

  /**
   * Maps each autocomplete item to its connection data; createEnvironment looks up the typed text
   * here so it can reuse stored connection info.
   */
  internal val autocompletionItems = autocompletionItemsStateFlow()

  /**
   * The field where the user is expected to type/paste user@host, a host or an SSH command line.
   */
  internal val currUserHost: AutocompleteTextFieldMutable = getUserAndHost(
    initialValue = if (defaultUser.isNotEmpty() && defaultHost.isNotEmpty()) "$defaultUser@$defaultHost" else ""
  )
  /**
   * Text part of the error row, shared by validation messages and connection errors.
   */
  private val errorField: ValidationErrorFieldMutable = ValidationErrorField(error = i18n.pnotr(""))
  /**
   * Details link next to the error text; it is hidden by default and shown only for connection
   * errors that carry a description or are composite.
   */
  private val errorActionLinkField: ActionLinkFieldMutable = ActionLinkField(action = emptyRunnableAction).apply {
    visibility.value = false
  }
  /**
   * Row that combines the error text and the link; its visibility also serves as the "an error is
   * shown" flag that createEnvironment checks before clearing the input.
   */
  private val errorRow: RowGroup = RowGroup(
    fields = arrayOf(
      RowGroup.RowField(field = errorField),
      RowGroup.RowField(field = errorActionLinkField)
    )
  ).apply {
    visibility.value = false
  }
  /**
   * Shown after a duplicate-environment result, with an action that opens the existing
   * environment; it starts with a no-op action.
   */
  private val existingEnvironmentField: CallToActionFieldMutable = CallToActionField(
    label = i18n.ptrl("The connection already exists"),
    action = emptyRunnableAction
  ).apply {
    visibility.value = false
  }
  /**
   * Same single-active-job guard as connectionJob, used for opening an existing environment.
   */
  private val openingEnvironmentJob = AtomicReference<Job?>(null)

  /**
   * Runs after currUserHost and autocompletionItems are initialized, because Kotlin runs property
   * initializers and init blocks in declaration order; moving this block above them would collect
   * on values that are not yet set.
   */
  init {
    // Copies only the keys of the autocompletion map into the field's dropdown; the data values
    // stay in autocompletionItems.
    pluginScope.launch {
      autocompletionItems.collect { items ->
        currUserHost.autocompleteItems.value = items.keys.toList()
      }
    }
    // Clearing the input also clears the field marker and hides the error row, so a stale error
    // does not stay under an empty field.
    pluginScope.launch {
      currUserHost.contentState.collect { content ->
        if (content.isEmpty()) {
          resetErrors()
        }
      }
    }
  }

  override val isCancellable: StateFlow<Boolean> = MutableStateFlow(true)

  /**
   * The field list never changes; the error row and the duplicate link are toggled through their
   * visibility flows instead.
   */
  override val fields: StateFlow<List<UiField>> = SingleStateFlow(
    listOfNotNull(
      currUserHost,
      errorRow,
      existingEnvironmentField
    )
  )

  /**
   * The only action button. The zero-argument call in run resolves to the member createEnvironment
   * with its default onEnd, not to the four-argument constructor callback.
   */
  private val createAction: RunnableActionDescription = object : RunnableActionDescription {
    override val label: LocalizableString = i18n.ptrl("Create")
    override fun run() {
      createEnvironment()
    }

    // Empty text shows the "Add the connection string" message and fails. Otherwise the marker is
    // cleared and the field's validator runs again on the trimmed text, which refreshes any parse
    // error. A missing validator counts as invalid.
    override fun validate(): Boolean {
      val userAndHostValue = currUserHost.contentState.value

      return if (userAndHostValue.isEmpty()) {
        updateValidationError(EMPTY_SSH_ERROR)
        false
      } else {
        updateValidationError(null)
        (currUserHost.validatorState.value)?.invoke(userAndHostValue.trim())?.valid == true
      }
    }
  }
  override val actionButtons: StateFlow<List<RunnableActionDescription>> = SingleStateFlow(listOf(createAction))

  override val isBusyCreatingNewEnvironment: StateFlow<Boolean> = isBusy

  override fun setActionErrorNotifier(notifier: ((Throwable) -> Unit)?) {
    errorNotifier = notifier
  }

  override val highlightElementId: StateFlow<String?> = highlightEnvironmentId

  /**
   * Replaces the input text; the content collector in init resets errors when the new value is
   * empty.
   */
  fun setUserAndHost(v: String) {
    currUserHost.contentState.value = v
  }

  /**
   * Creates the connection string field; its validator parses the input and shows the parse error.
   */
  private fun getUserAndHost(initialValue: String): AutocompleteTextFieldMutable {
    // The validator trims before parsing, so " alice@host " is parsed as "alice@host"; each run
    // pushes its result into the error row through updateValidationError.
    return AutocompleteTextField(
      tip = i18n.ptrl("Enter user@host, just host, or an SSH command line"),
      initialContentState = initialValue,
      modifiers = emptyList(),
      width = 1.0f,
      validator = { userAndHost ->
        val parsed = SshConnectionStringParser.parse(userAndHost.trim())
        val result = when (parsed) {
          is ParsingResult.Success -> ValidationResult.Valid
          is ParsingResult.Failure -> ValidationResult.Invalid(error = i18n.pnotr(parsed.reason))
        }
        updateValidationError(result.errorMessage)
        result
      }
    )
  }

  /**
   * Builds one item group per provider, with the cache provider first and then one per imported
   * config set; each group maps display strings to their AutocompletionData.
   */
  private fun calculateAutocompletionItems(
    configurations: List<ImportedSshConfigs>,
  ): Map<AutocompleteTextField.AutocompleteItem, AutocompletionData> {
    val providersFromImports = configurations.map { importedSshConfigs ->
      ImportedSshAutocompletionProvider(importedSshConfigs, idePathsService)
    }
    val providers = listOf(sshCacheAutocompletionProvider) + providersFromImports
    return providers.flatMap { provider ->
      val itemGroup = AutocompleteTextField.ItemGroup(name = provider.name, id = null)
      val currentAutocompletions: Map<String /*ssh display name*/, AutocompletionData> = provider.autocompletions
      // onDelete is null unless the provider reports canDelete(), so deletion is offered only for
      // providers that allow it.
      currentAutocompletions.map { (connectionString, sshConfig) ->
        AutocompleteTextField.ValueItem(
          value = connectionString,
          itemGroup = itemGroup,
          onDelete = {
            provider.delete(connectionString)
          }.takeIf { provider.canDelete() },
        ) to sshConfig
      }
    }.toMap()
  }

  /**
   * Action behind the "already exists" link; it goes through openExistingEnvironment so repeated
   * clicks share one opening job.
   */
  private fun makeOpenEnvironmentAction(environmentId: String): RunnableActionDescription = object : RunnableActionDescription {
    override val label: LocalizableString = i18n.ptrl("Open")

    override fun run() {
      openExistingEnvironment(environmentId)
    }
  }

  /**
   * Adds an error modifier with empty text to mark the field as invalid; the readable message is
   * shown in errorRow, not on the field.
   */
  private fun setUserAndHostError(isError: Boolean) {
    if (isError) {
      currUserHost.modifiers.value = listOf(FieldModifier.LocalizableError(error = i18n.pnotr("")))
    } else {
      currUserHost.modifiers.value = emptyList()
    }
  }

  /**
   * Hides validation and connection errors, but leaves the errorField text and the duplicate link
   * untouched.
   */
  internal fun resetErrors() {
    setUserAndHostError(isError = false)
    errorRow.visibility.value = false
  }

  /**
   * A non-null message sets the text, hides the Details link and shows the row. A null message
   * only removes the field marker and leaves the row's visibility as it is.
   */
  internal fun updateValidationError(message: LocalizableString?) {
    setUserAndHostError(message != null)
    if (message != null) {
      errorField.textState.value = message
      errorActionLinkField.visibility.value = false
      errorRow.visibility.value = true
    }
  }

  /**
   * A null error hides the row. Otherwise the row shows error.localized, plus a Details link that
   * opens the error popup when the error has a description or is composite. The field marker
   * follows whether an error is shown.
   */
  private fun updateConnectionError(error: EnvironmentError?) {
    val isError = if (error == null) {
      errorRow.visibility.value = false
      false
    } else {
      if (error.description != null || error is ConnectionError.CompositeError) {
        val showErrorDescription = object : RunnableActionDescription {
          override val label: LocalizableString = i18n.ptrl("Details")
          override fun run() {
            // The popup call is launched in pluginScope, so run() returns immediately.
            pluginScope.launch {
              toolboxUi.showErrorInfoPopup(error)
            }
          }
        }
        errorField.textState.value = error.localized
        errorActionLinkField.actionState.value = showErrorDescription
        errorActionLinkField.visibility.value = true
        errorRow.visibility.value = true
      } else {
        errorField.textState.value = error.localized
        errorActionLinkField.visibility.value = false
        errorRow.visibility.value = true
      }
      true
    }
    setUserAndHostError(isError)
  }

  /**
   * Points the link at the given id and highlights that environment in the list.
   */
  private fun setExistingEnvironmentField(environmentId: String) {
    existingEnvironmentField.actionState.value = makeOpenEnvironmentAction(environmentId)
    existingEnvironmentField.visibility.value = true
    highlightEnvironmentId.value = environmentId
  }

  internal fun resetExistingEnvironmentField() {
    existingEnvironmentField.visibility.value = false
    highlightEnvironmentId.value = null
  }

  /**
   * Passed as onEndJobCreation: clears earlier errors and the duplicate link, then marks the page
   * busy.
   */
  internal fun onCreatingEnvironment() {
    resetErrors()
    resetExistingEnvironmentField()
    isBusy.value = true
  }

  /**
   * Passed as onEnd: clears busy first, then chooses how to show the result based on the error
   * type.
   */
  private fun onCreatedEnvironment(id: String, error: EnvironmentError?) {
    isBusy.value = false
    // A ConnectionError is shown in the error row, and a DuplicateEnvironmentError shows the
    // "already exists" link for id. Any other non-null error goes to errorNotifier, and a null
    // error changes nothing more.
    when (error) {
      is ConnectionError -> updateConnectionError(error)
      is DuplicateEnvironmentError -> setExistingEnvironmentField(id)
      else -> if (errorNotifier != null) {
        if (error != null) {
          errorNotifier?.invoke(error)
        }
      }
    }
  }

  /**
   * Stops a running creation and clears the input, the errors and the duplicate link, so the page
   * opens blank next time.
   */
  override fun afterHide() {
    cancel()
    resetErrors()
    currUserHost.contentState.value = ""
    resetExistingEnvironmentField()
  }

  /**
   * Starts a creation job through the constructor callback unless one is still active; while one
   * runs, a further call keeps the existing job and starts nothing.
   */
  fun addNewEnvironment(
    singleInputValue: String?,
    endpoint: Endpoint,
    additionalOnCreatedEnvironment: (environmentId: String) -> Unit = {},
  ) {
    connectionJob.updateAndGet { job ->
      if (job == null || !job.isActive) {
        val newJob = createEnvironment(
          singleInputValue,
          endpoint,
          {
            onCreatingEnvironment()
          },
          { environmentId, error ->
            onCreatedEnvironment(environmentId, error)
            // Runs after the page's own result handling, so callers see errorRow already updated.
            additionalOnCreatedEnvironment(environmentId)
          }
        )

        // compareAndSet clears the slot only if it still holds this job, so a newer job stored in
        // the meantime is not lost.
        newJob.invokeOnCompletion {
          connectionJob.compareAndSet(newJob, null)
        }
        return@updateAndGet newJob
      }
      return@updateAndGet job
    }
  }

  fun openExistingEnvironment(environmentId: String): Unit {
    openingEnvironmentJob.updateAndGet { job ->
      if (job == null || !job.isActive) {
        // Opens through the callback; on completion the duplicate link is hidden and the slot is
        // released if it still holds this job.
        return@updateAndGet openEnvironmentPage.invoke(environmentId).apply {
          invokeOnCompletion {
            resetExistingEnvironmentField()
            openingEnvironmentJob.compareAndSet(this, null)
          }
        }
      }
      return@updateAndGet job
    }
  }

  /**
   * Cancels the current creation job, if there is one, and clears busy here rather than waiting
   * for the job's onEnd callback.
   */
  override fun cancel() {
    connectionJob.get()?.cancel()
    isBusy.value = false
  }

  /**
   * Reads the trimmed input and does nothing when it is empty. It resolves an Endpoint from a
   * matching autocompletion entry or by parsing the text, checks that any referenced files exist,
   * and then calls addNewEnvironment.
   */
  fun createEnvironment(onEnd: (String) -> Unit = {}) {
    val singleInputValue = currUserHost.contentState.value.trim()
    if (singleInputValue.isEmpty()) return

    // Only an exact match on the trimmed text counts: "alice@host" matches an item valued
    // "alice@host" but not one valued "alice@host:22".
    val entry = autocompletionItems.value.entries
      .firstOrNull { (item, _) -> (item as? AutocompleteTextField.ValueItem)?.value == singleInputValue }

    val data: AutocompletionData? = entry?.value

    // Stored connection info takes priority over parsing; if parsing fails, the reason is shown
    // and nothing is created.
    val endpoint = data?.info?.toEndpoint() ?: run {
      val result = EndpointFactory.create(singleInputValue)
      when (result) {
        is EndpointCreationResult.Failure -> {
          Logger.warn("Failed to create environment: ${result.reason}")
          updateValidationError(i18n.ptrl("Failed to create environment: {{reason}}", "reason" to result.reason))
          return
        }
        is EndpointCreationResult.Success -> {
          Logger.info("Successfully converted connection string to endpoint info:\n${json.encodeToString(Endpoint.serializer(), result.connectionInfo)}")
          if (result.ignoredOptions.isNotEmpty()) {
            Logger.info("Ignored unused options: ${result.ignoredOptions.joinToString(", ")}")
          }
          result.connectionInfo
        }
      }
    }

    val configFilePath = endpoint.sshConfigPath
    // A config path that does not exist on fs stops creation and shows an error in the row.
    if (configFilePath != null && !fs.exists(configFilePath.toPath())) {
      updateValidationError(i18n.ptrl("Config file at path: '{{path}}' doesn't exist", "path" to configFilePath))
      return
    }
    val keyFilePaths = endpoint.privateKeyPaths
    // forEach is inline, so the return here exits createEnvironment at the first missing key file.
    keyFilePaths?.forEach { keyFilePath ->
      if (!fs.exists(keyFilePath.toPath())) {
        updateValidationError(i18n.ptrl("Key file at path: '{{path}}' doesn't exist", "path" to keyFilePath))
        return
      }
    }

    // Completion callback: runs the matched entry's onCreate hook, clears the input only when no
    // error row is visible, then calls onEnd.
    addNewEnvironment(singleInputValue, endpoint) { id ->
      data?.onCreate?.invoke(id)
      if (errorRow.visibility.value == false) {
        currUserHost.contentState.value = ""
      }
      onEnd(id)
    }
    // Clears the field marker once the request is handed off; creation errors arrive later through
    // onCreatedEnvironment.
    updateValidationError(null)
  }

  /**
   * Eager sharing computes the items from the current imported configurations at construction and
   * keeps them updated in pluginScope from then on.
   */
  private fun autocompletionItemsStateFlow() = importedConfigurations
    .map { configurations -> calculateAutocompletionItems(configurations) }
    .stateIn(
      scope = pluginScope,
      started = SharingStarted.Eagerly,
      initialValue = calculateAutocompletionItems(importedConfigurations.value)
    )

  companion object {
    private val EMPTY_SSH_ERROR: LocalizableString = trl("Add the connection string")
  }
}

/**
 * No-op action used as the starting action of the error link and the "already exists" field until
 * a real one is assigned.
 */
private val emptyRunnableAction = object : RunnableActionDescription {
  override val label: LocalizableString = trl("Empty")

  override fun run() {
    // placeholder action, does nothing
  }
}
