/*
 * Provides the SSH remote-development provider: it holds the list of SSH environments as a state
 * flow, restores it from JSON in the plugin settings at construction and writes every later
 * non-loading value back. New environments can be validated with the connection validator before
 * they are put at the front of the list, and the typed connection string is cached for
 * autocompletion unless it is an alias from an imported OpenSSH config. Imported configurations
 * from the OpenSSH config file (re-read when its path changes) and from the IntelliJ source are
 * merged, turned into hints and pushed to each environment, minus the hints that environment
 * rejected. The provider also handles custom URIs and builds the settings, refresh and open-config
 * actions.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.api.core.ServiceLocator
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.core.util.filterNotLoading
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.remoteDev.AbstractRemoteProvider
import com.jetbrains.toolbox.api.remoteDev.ProviderVisibilityState
import com.jetbrains.toolbox.api.remoteDev.connection.RemoteDevSessionStarter
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshConnectionValidator
import com.jetbrains.toolbox.api.remoteDev.ui.EnvironmentUiPageManager
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.api.ui.components.TextField
import com.jetbrains.toolbox.api.ui.components.TextType
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.api.ui.components.ValidationResult
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.InternalDialogService
import com.jetbrains.toolbox.gateway.ToolPathRegisterService
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.gateway.hints.EnvironmentHint
import com.jetbrains.toolbox.gateway.hints.EnvironmentHintService
import com.jetbrains.toolbox.gateway.ssh.autocompletion.SshCacheAutocompletionProvider
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigProvider
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigs
import com.jetbrains.toolbox.gateway.ssh.configImport.OpenSshImportedConfigsProviderFactory
import com.jetbrains.toolbox.gateway.ssh.hints.IdePathsCache
import com.jetbrains.toolbox.gateway.ssh.hints.IdePathsService
import com.jetbrains.toolbox.gateway.ssh.hints.RejectedHintsCache
import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import java.net.URI
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * Every collaborator is resolved from the service locator while the instance is constructed, and
 * all background work runs in pluginScope.
 */
class SshRemoteProvider(
    val pluginScope: CoroutineScope,
    private val settingsStore: PluginSettingsStore,
    private val serviceLocator: ServiceLocator,
) : AbstractRemoteProvider("SSH") {

    /**
     * One Json instance is shared with the caches, so stored settings that carry extra fields or
     * loose syntax still decode.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        prettyPrint = true
    }

    /**
     * Starts as an empty value; loadEnvironments replaces it with the stored list, and every later
     * non-loading value is persisted.
     */
    override val environments = MutableStateFlow<LoadableState<List<SshRemoteEnvironment>>>(LoadableState.Value(emptyList()))

    /**
     * Ten seconds in milliseconds; refreshTimeout in init replaces it with the stored setting.
     */
    private var myTimeout: Long = 10 * 1_000

    /**
     * Copied into the endpoint handed to the connection validator, so a saved timeout applies to
     * the next validation.
     */
    val timeoutMillis: Long
        get() = myTimeout

    private val sshConnectionValidator = serviceLocator.getService(SshConnectionValidator::class.java)

    /**
     * Remembers the connection strings users typed; the autocompletion provider below reads
     * suggestions from it.
     */
    private val connectionStringCache: SshConnectionStringCache = SshConnectionStringCache(settingsStore, json)

    internal val openSshImportedConfigsProviderFactory = serviceLocator.getService(OpenSshImportedConfigsProviderFactory::class.java)
    private val sshCacheAutocompletionProvider = SshCacheAutocompletionProvider(connectionStringCache)

    internal val toolboxUi: ToolboxUi = serviceLocator.getService(ToolboxUi::class.java)
    internal val environmentUiPageManager = serviceLocator.getService(EnvironmentUiPageManager::class.java)
    private val fileSystem = serviceLocator.getService(FileSystem::class.java)

    internal val rejectedHintsCache = RejectedHintsCache(settingsStore, json, pluginScope)
    internal val environmentHintService: EnvironmentHintService = serviceLocator.getService(EnvironmentHintService::class.java)

    private val intellijImportProvider = serviceLocator.getService(ImportedSshConfigProvider::class.java)

    private val idePathRegisterService = serviceLocator.getService(ToolPathRegisterService::class.java)
    internal val remoteDevSessionStarter = serviceLocator.getService(RemoteDevSessionStarter::class.java)
    internal val dialogService = serviceLocator.getService(InternalDialogService::class.java)
    internal val i18n = serviceLocator.getService(LocalizableStringFactory::class.java)

    private val idePathsCache = IdePathsCache(settingsStore, json)

    internal val idePathService = IdePathsService(idePathsCache, idePathRegisterService, pluginScope)

    // SSH Config Imports
    internal val sshConfigPathProvider = SshConfigPathProvider(settingsStore, pluginScope)

    private val localDesktopManager = serviceLocator.getService(LocalDesktopManager::class.java)

    /**
     * Holds the OpenSSH import provider for the current config path: one is created eagerly for
     * the path at construction, and another each time the path flow emits.
     */
    private val openSshImportedConfigsProviderState =
        sshConfigPathProvider.currentConfigPath.map { openSshImportedConfigsProviderFactory.create(it) }.stateIn(
            pluginScope,
            SharingStarted.Eagerly,
            openSshImportedConfigsProviderFactory.create(sshConfigPathProvider.currentConfigPath.value)
        )

    /**
     * Written both by the path-driven collector and by scheduleRefreshOpenSshImports; it is also
     * the source of the alias check in addEnvironment.
     */
    internal val opensshImportedConfigurations = MutableStateFlow<List<ImportedSshConfigs>>(emptyList())
    private val intellijImportedConfigurations = MutableStateFlow<List<ImportedSshConfigs>>(emptyList())

    /**
     * OpenSSH entries come first, then IntelliJ ones; eager sharing keeps the value current even
     * with no collector.
     */
    private val importedConfigurations = combine(
        opensshImportedConfigurations,
        intellijImportedConfigurations
    ) { openssh, intellij -> openssh + intellij }
        .stateIn(pluginScope, SharingStarted.Eagerly, emptyList())

    /**
     * Must stay below importedConfigurations, because hintsState reads that property while
     * initializing and it would still be null if declared later.
     */
    private val currentHintsAll = hintsState()

    /**
     * Runs before newEnvironmentPage further down is initialized, so nothing started here may
     * touch that page synchronously.
     */
    init {
        updateOpenSshImportOnConfigProviderChange()
        scheduleRefreshIntellijImports()
        refreshTimeout()
        loadEnvironments()
    }

    override val noEnvironmentsDescription: String
        get() = "Establish an SSH connection to your remote machine"
    override val canCreateNewEnvironments: Boolean
        get() = true
    override var isSingleEnvironment: Boolean
        = false
        private set

    /**
     * Only resets the in-memory list; the persisting collector started in loadEnvironments treats
     * this like any other non-loading value.
     */
    override fun close() {
        environments.value = LoadableState.Value(emptyList())
    }

    override val iconResource get() = sshLogo

    override val noEnvironmentsIconResource get() = sshLogo

    override fun setVisible(visibilityState: ProviderVisibilityState) {
        Logger.debug("Visibility changed $visibilityState")
    }

    override fun refresh() {
        // do a nop-refresh of data, we are currently not refreshing data from remote
    }

    // New environment page
    internal val newEnvironmentPage = SshNewEnvPage(
        toolboxUi,
        sshLogo,
        sshCacheAutocompletionProvider,
        importedConfigurations,
        idePathService,
        json,
        { singleInputValue, endpoint, onStart, onEnd -> createEnvironment(singleInputValue, endpoint, onStart, onEnd) },
        { environmentId -> openEnvironmentPage(environmentId) },
        fileSystem,
        pluginScope,
        i18n
    )

    /**
     * Launches on Dispatchers.Default, calls onStart first and then onEnd with the environment's
     * display string and either null on success or the error from addEnvironment.
     */
    internal fun createEnvironment(
        singleInputValue: String?,
        endpoint: Endpoint,
        onStart: () -> Unit,
        onEnd: (environmentName: String, error: EnvironmentError?) -> Unit,
        withValidation: Boolean = true
    ): Job {
        return pluginScope.launch(Dispatchers.Default) {
            onStart()
            // The environment object is built before validation and is simply dropped when
            // addEnvironment returns an error.
            when (val error = addEnvironment(SshRemoteEnvironment(this@SshRemoteProvider, endpoint, i18n), singleInputValue, endpoint, withValidation)) {
                null -> {
                    onEnd(SshRemoteEnvironment.toUsernameHostPortString(endpoint), null)
                }
                else -> {
                    onEnd(SshRemoteEnvironment.toUsernameHostPortString(endpoint), error)
                }
            }
        }
    }

    /**
     * Validates if asked, caches the typed input, then prepends the environment; returns null on
     * success and the error otherwise.
     */
    private suspend fun addEnvironment(
        environment: SshRemoteEnvironment,
        singleInputValue: String?,
        endpoint: Endpoint,
        withValidation: Boolean
    ): EnvironmentError? {
        if (withValidation) {
            val validationError = try {
                // A ConnectionError thrown by the validator becomes the return value instead of
                // propagating; a non-empty result list is converted into a ConnectionError below.
                sshConnectionValidator.validate(SshRemoteEnvironment.toUsernameHostPortString(endpoint), endpoint.copy(timeoutMillis = timeoutMillis))
            } catch (e: ConnectionError) {
                return e
            }

            if (validationError.isNotEmpty()) {
                Logger.warn("Failed to add SSH environment: Connection validation failed")
                return ConnectionError.fromSshValidationFailure(validationError)
            }
        }

        if (singleInputValue != null) {
            val configNames = opensshImportedConfigurations.value.flatMap { it.configs.map { it.alias } }.toSet()
            if (!configNames.contains(singleInputValue)) {
                connectionStringCache.add(singleInputValue, endpoint)
            }
        }

        // The lambda builds the new list with the added environment ahead of the existing ones, so
        // the newest shows first.
        environments.value = environments.value.useValue(
            listOf(environment)
        ) { envs ->
            buildList {
                add(environment)
                addAll(envs)
            }
        }

        LoadableState.Value(listOf(environment) + environments.value)
        return null
    }

    /**
     * The key is "TBX_AUTO_CONNECT" + "_ENV" + id, e.g. id "abc" gives "TBX_AUTO_CONNECT_ENVabc";
     * a missing key or any text other than "true" (ignoring case) yields false.
     */
    fun getAutoConnect(devEnvironmentId: String): Boolean =
        settingsStore["TBX_AUTO_CONNECT".asEnvSpecific(devEnvironmentId)]?.toBoolean() ?: false

    fun setAutoConnect(devEnvironmentId: String, autoConnect: Boolean) {
        settingsStore["TBX_AUTO_CONNECT".asEnvSpecific(devEnvironmentId)] = autoConnect.toString()
    }

    /**
     * Returns silently when the list is not a loaded value or has no environment with that id; the
     * request and the page action run concurrently, and the parent job finishes only after both
     * children.
     */
    private fun openEnvironmentPage(environmentId: String): Job {
        return pluginScope.launch(Dispatchers.Default) {
            val env = environments.value.takeIfValue()?.value?.firstOrNull { it.id == environmentId } ?: return@launch
            val openRequest = async { openEnvironmentRequest(env) }
            launch { openEnvironmentPageAction(env) }
            openRequest.await()
        }
    }

    override val newEnvironmentUiPage: UiPage get() = newEnvironmentPage

    /** Keeps what the SSH settings page saved. */
    internal fun saveSshSettings(timeoutSeconds: String, configPath: String) {
        // The raw text is stored first so refreshTimeout can parse it immediately; setting the
        // config path then makes the path flow emit and re-creates the OpenSSH import provider.
        settingsStore[timeoutSettingName] = timeoutSeconds
        refreshTimeout()
        sshConfigPathProvider.setConfigPath(configPath)
    }

    /**
     * Removal goes by equality, inside a coroutine so the caller never blocks.
     */
    fun removeEnvironment(environment: SshRemoteEnvironment) {
        pluginScope.launch {
            environments.value = environments.value.map { envs -> envs - environment }
        }
    }

    /**
     * Appends "_ENV" and the id with no extra separator.
     */
    private fun String.asEnvSpecific(id: String): String {
        return this + "_ENV" + id
    }

    /**
     * Missing or non-integer text falls back to 10 seconds, e.g. "30" gives 30000 ms; multiplying
     * by 1_000L widens to Long, so large Int values do not overflow.
     */
    private fun refreshTimeout() {
        val longSeconds = settingsStore[timeoutSettingName]?.toIntOrNull() ?: 10
        myTimeout = 1_000L * longSeconds
    }

    /**
     * Each access builds fresh action objects and a new flow, and the open-config action is
     * included only if the config file exists at that moment.
     */
    override val additionalPluginActions: StateFlow<List<ActionDescription>>
        get() {

            val refreshHintsAction = object : RunnableActionDescription {
                override val label: LocalizableString = i18n.ptrl("Refresh imported SSH configurations")

                override fun run() {
                    // Refreshes both import sources, each in its own coroutine.
                    scheduleRefreshIntellijImports()
                    scheduleRefreshOpenSshImports()
                }
            }

            val openSshConfigAction = object : RunnableActionDescription {
                override val label: LocalizableString = i18n.ptrl("Open SSH config location")

                override fun run() {
                    // Opens whatever path is current when the action runs, not the path at the
                    // time the list was built.
                    localDesktopManager.openPath(Paths.get(sshConfigPathProvider.currentConfigPath.value))
                }
            }

            val openSshSettingsAction = object : RunnableActionDescription {
                override val label: LocalizableString = i18n.ptrl("SSH Settings")

                override fun run() {
                    // Prefilled with the stored text, or "10" when none is stored; the validator
                    // accepts only text that parses as an Int.
                    val timeoutField = TextField(
                        label = i18n.ptrl("SSH Timeout in seconds"),
                        value = settingsStore[timeoutSettingName] ?: 10.toString(),
                        type = TextType.Integer,
                        validator = {
                            validateIntField(it) { it.toInt() }
                        }
                    )
                    // Blank text is accepted without file checks; other text must name an existing
                    // path that is not a directory.
                    val sshConfigPathValidator: (String) -> ValidationResult = {
                        if (it.isNotBlank()) {
                            val nioPath = Paths.get(it)
                            when {
                                !Files.exists(nioPath) -> {
                                    ValidationResult.Invalid(i18n.ptrl("Provided path doesn't exist"))
                                }

                                Files.isDirectory(nioPath) -> {
                                    ValidationResult.Invalid(i18n.ptrl("Provided file is a directory"))
                                }

                                else -> {
                                    ValidationResult.Valid
                                }
                            }
                        } else {
                            ValidationResult.Valid
                        }
                    }
                    val sshConfigPathField = TextField(
                        label = i18n.ptrl("Custom configuration file path: "),
                        value = sshConfigPathProvider.currentConfigPath.value,
                        validator = sshConfigPathValidator
                    )
                    toolboxUi.showUiPage(
                        openSshSettingsPage(
                            timeoutField,
                            sshConfigPathField,
                            this@SshRemoteProvider,
                            sshConfigPathValidator,
                            i18n.ptrl("SSH Settings")
                        )
                    )
                }
            }

            // Order shown: settings, then refresh, then the open-config action when the file
            // exists.
            return SingleStateFlow(
                buildList {
                    add(openSshSettingsAction)
                    add(refreshHintsAction)
                    if (fileSystem.exists(sshConfigPathProvider.currentConfigPath.value.toPath())) {
                        add(openSshConfigAction)
                    }
                }
            )
        }

    /**
     * Flattens every imported config into one hint whose id is the source and the config id joined
     * by an underscore; mapLatest drops an unfinished mapping when a newer list arrives.
     */
    private fun hintsState(): StateFlow<List<EnvironmentHint>> =
        importedConfigurations
            .mapLatest { importedConfigs ->
                importedConfigs.flatMap { importedSshConfigs ->
                    importedSshConfigs.configs.map {
                        sshRemoteHint(
                            "${importedSshConfigs.source}_${it.id}",
                            it, importedSshConfigs, this
                        )
                    }
                }
            }.stateIn(pluginScope, SharingStarted.Eagerly, emptyList())

    /**
     * collectLatest on the provider flow cancels collection of the previous provider's
     * enrichTitles flow, so data from an old path cannot overwrite data from the new one.
     */
    private fun updateOpenSshImportOnConfigProviderChange() {
        pluginScope.launch {
            openSshImportedConfigsProviderState.collectLatest { importConfigsProvider ->
                importConfigsProvider.enrichTitles().collectLatest { importedData ->
                    opensshImportedConfigurations.value = importedData
                }
            }
        }
    }

    /**
     * One-shot fetch, run at construction and from the refresh action.
     */
    private fun scheduleRefreshIntellijImports() {
        pluginScope.launch {
            intellijImportedConfigurations.value = intellijImportProvider.getImportedSshConfigs()
        }
    }

    /**
     * Reads the current provider once without enrichTitles; the next emission of the enrichTitles
     * collector replaces this value.
     */
    private fun scheduleRefreshOpenSshImports() {
        pluginScope.launch {
            opensshImportedConfigurations.value = openSshImportedConfigsProviderState.value.getImportedSshConfigs()
        }
    }

    /**
     * Entries sharing an id are reduced to the first; with no stored JSON the initial empty list
     * stays.
     */
    private fun loadEnvironments() {
        val cachedEnvironments =
            settingsStore[environmentsJsonSettingName]
                ?.let {
                    json.decodeFromString<SshPluginSettingsStore>(it)
                }
                ?.remotes
                ?.map { SshRemoteEnvironment(this, it, i18n) }
                ?.distinctBy { it.id }

        if (cachedEnvironments != null) {
            environments.value = LoadableState.Value(cachedEnvironments)
        }

        // Saves each non-loading list and syncs the store; collectLatest abandons a save still
        // running when a newer list arrives.
        pluginScope.launch {
            environments.filterNotLoading().collectLatest {
                settingsStore[environmentsJsonSettingName] =
                    json.encodeToString(SshPluginSettingsStore(it.map { it.toSaveableForm() }))
                settingsStore.sync()
            }
        }

        // Recomputes whenever environments, hints or rejections change; each environment gets all
        // hints except those rejected for its id, e.g. hints [h1, h2] with rejections {env1: [h2]}
        // give env1 [h1] and env2 both.
        pluginScope.launch {
            combine(environments.filterNotLoading(), currentHintsAll, rejectedHintsCache.getState()) { environments, allHints, rejectedHints ->
                for (env in environments) {
                    // remove old hints for this environment
                    environmentHintService.removeHint(env.id)
                    env.environmentHints.value = allHints.filter { rejectedHints.environmentHintToList[env.id]?.contains(it.id)?.not() ?: true }
                    for (hint in env.environmentHints.value) {
                        environmentHintService.showHint(env.id, hint)
                    }
                    // Only a warning is logged here; the code shows every hint to the service.
                    if (env.environmentHints.value.size > 1) {
                        Logger.warn("Environment ${env.id} has multiple hints: ${env.environmentHints.value}, showing only the first one.")
                    }
                }
            }.collect()
        }
    }

    /**
     * Dispatches on the last path segment, e.g. "/a/environment" selects "environment"; the work
     * runs in the plugin scope's context.
     */
    override suspend fun handleCustomUri(uri: URI) {
        withContext(pluginScope.coroutineContext) {
            uri.path.split("/").last().let { customRequest ->
                when (customRequest) {
                    "environment" -> {
                        try {
                            // Null means the user declined in the dialog; an
                            // IllegalArgumentException from parsing is logged and otherwise
                            // ignored.
                            val parsedEnv = SshCustomLinkHandler.createEnvironment(uri, dialogService)
                            if (parsedEnv == null) {
                                Logger.info("User rejected the addition of environment from uri '$uri'")
                            } else {
                                // Fills in the user and host, shows the window and the
                                // environments page, then lets the page run creation through
                                // addEnvironmentFromLink.
                                newEnvironmentPage.setUserAndHost(parsedEnv.connectionString)
                                toolboxUi.showWindow()
                                environmentUiPageManager.showPluginEnvironmentsPage(true)
                                newEnvironmentPage.createEnvironment {
                                    pluginScope.launch { addEnvironmentFromLink(it, this@SshRemoteProvider, parsedEnv) }
                                }
                            }
                        } catch (e: IllegalArgumentException) {
                            Logger.warn(e, "Error during handling link '$uri'.")
                        }
                    }
                    "ssh" -> {
                        toolboxUi.showWindow()
                        environmentUiPageManager.showPluginEnvironmentsPage()
                    }
                    "new-environment" -> { /* unused as of now */
                    }
                    else -> {
                        Logger.warn("Unhandled link: $uri")
                    }
                }
            }
        }
    }

    companion object {
        val sshLogo = image(jvmResourceReader(), "ssh-logo.svg")

        // settings
        private val timeoutSettingName = "timeoutSeconds"
        private val environmentsJsonSettingName = "envsJson"

        /**
         * The parser's result is ignored; only a NumberFormatException matters, so "abc" and
         * "99999999999" (beyond Int) are both rejected.
         */
        private fun validateIntField(text: String, parser: (String) -> Unit) = try {
            parser(text)
            ValidationResult.Valid
        } catch (_: NumberFormatException) {
            ValidationResult.Invalid(trl("Invalid number"))
        }
    }
}
