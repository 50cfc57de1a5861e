/*
 * Starts the AI chat background work when the worker is constructed. It first migrates legacy
 * ChatRecordEntity records and then the message format of the JSON chat files. It then registers
 * itself in ChatInternalStateEntity and launches the rename, reply, function-calling, unload,
 * file-cleanup and load workers. Finally it runs an account-specific worker chosen from the active
 * enterprise and JetBrains accounts. The AI-dependent workers wait for a Loaded gateway state.
 * Loading and unloading of a session's storage are coordinated through ChatLoadMarkerEntity, and
 * deleting a session removes its JSON file.
 */
package com.jetbrains.toolbox.ai.chat

import ai.grazie.model.llm.chat.v5.LLMChatAssistantMessage
import ai.grazie.model.llm.chat.v5.LLMChatAssistantMessageText
import ai.grazie.model.llm.chat.v5.LLMChatAssistantMessageTool
import ai.grazie.model.llm.chat.v5.LLMChatFunctionMessage
import ai.grazie.model.llm.chat.v5.LLMChatMediaMessage
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import ai.grazie.model.llm.chat.v5.LLMChatReasoningMessage
import ai.grazie.model.llm.chat.v5.LLMChatSystemMessage
import ai.grazie.model.llm.chat.v5.LLMChatToolMessage
import ai.grazie.model.llm.chat.v5.LLMChatUserMessage
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.JBAIAccount
import com.jetbrains.toolbox.accounts.JBAIAccountProvider
import com.jetbrains.toolbox.accounts.JBAIToken
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.ai.chat.entities.ChatInternalStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatLoadMarkerEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatMigrationEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatRecordEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.message.ChatMessageType
import com.jetbrains.toolbox.ai.chat.message.FunctionInfo
import com.jetbrains.toolbox.ai.chat.message.FunctionResponseEvent
import com.jetbrains.toolbox.ai.chat.model.AiClientGateway
import com.jetbrains.toolbox.ai.chat.viewmodel.enterpriseChatWorker
import com.jetbrains.toolbox.ai.chat.viewmodel.jbAccountChatWorker
import com.jetbrains.toolbox.ai.chat.viewmodel.noOpChatWorker
import com.jetbrains.toolbox.common.LoadingState
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.ex.rhizome.withSafelySerializedStorage
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.settings.SettingsManager
import fleet.kernel.change
import fleet.kernel.onDispose
import fleet.kernel.rebase.shared
import fleet.kernel.rete.Rete
import fleet.kernel.rete.collectLatest
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.filterNotNullMaybe
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.map
import fleet.kernel.rete.query
import fleet.kernel.waitFor
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import org.tinylog.kotlin.Logger

/**
 * Holds the account, licensing and settings dependencies that worker() passes to the
 * account-specific chat workers; all background jobs run in the given scope.
 */
class ChatWorkerImpl(
    private val i18n: I18n,
    private val jbAiAuth: AuthManager<JBAIAccount, JBAIToken>,
    private val jbAiProvider: JBAIAccountProvider,
    private val jbLicensing: LicenseInfoProvider,
    private val accountManager: AccountManager,
    private val enterpriseAuth: AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>,

    internal val enterpriseOptionsProvider: EnterpriseToolOptionsProvider,
    private val clock: Clock,
    private val settingsManager: SettingsManager,

    rhizomeRootPath: Path,

    val scope: CoroutineScope,
) {
    /**
     * Each session's storage is stored as "<sessionId>.json" in this folder, and the migration,
     * load and cleanup workers all build that same path.
     */
    private val chatStorageRootPath = rhizomeRootPath.resolve("ai-chats")

    init {
        // Runs setup in a single coroutine, so the steps below happen strictly in the order
        // written.
        scope.launch {

            change {
                // Legacy records are converted into sessions before the file migration, so files
                // for those sessions are processed with the rest.
                migrateOldRecords()
            }

            // Suspends until every chat file has been handled, so no worker sees messages in the
            // old format.
            migrateAllChatStorages()

            change {
                // Registration happens only after both migrations have finished.
                ChatInternalStateEntity.setWorker(this@ChatWorkerImpl)
            }

            // Each worker gets its own coroutine in scope rather than in this coroutine, so they
            // keep running while the account collection below suspends.
            scope.launch {
                chatRenameWorker()
            }
            scope.launch {
                chatReplyWorker()
            }
            scope.launch {
                chatFunctionCallingWorker()
            }
            scope.launch {
                chatUnloadWorker()
            }

            scope.launch {
                fileCleanupWorker()
            }

            scope.launch {
                chatLoadWorker()
            }

            // Suspends here for the life of the scope; collectLatest cancels the running worker
            // and starts a new one whenever either active account changes.
            combineStates(enterpriseAccount(), jetBrainsAccount(), ::Pair).collectLatest { (enterprise, jba) ->
                worker(enterprise, jba)
            }
        }
    }

    /**
     * Needs an open change transaction; it is only called from within change in init.
     */
    context(_: ChangeScope)
    fun migrateOldRecords() {
        // All entities created here are made inside shared.
        shared {
            // Each legacy record becomes a new session plus a storage holding converted messages,
            // and the record is then deleted.
            for (messages in ChatRecordEntity.all()) {
                Logger.info { "Migrating chat record ${messages.title} (${messages.eid})" }

                // Keeps the legacy model, state and access, update and creation times, so the
                // migrated chat keeps its metadata.
                val session = ChatSessionEntity.new(
                    messages.llm,
                    messages.state,
                    messages.accessed,
                    updated = messages.updated,
                    created = messages.created,
                )
                val storage = ChatStorageEntity.new(session)
                // Creates a load marker for the new session right away; that marker is what
                // chatLoadWorker reacts to.
                session.createLoadMarker()
                session.setTitle(messages.title)

                // Messages are appended in their original order; appendRawMessage passes the next
                // order value into each lambda as it.
                for (message in messages.chat.messages) {
                    // when takes the first branch that matches, so LLMChatAssistantMessageText is
                    // handled before the general assistant branch.
                    when(message) {
                        is LLMChatAssistantMessageText -> {
                            storage.appendRawMessage {
                                ChatMessage.AssistantCompleted(
                                    order = it,
                                    text = message.content
                                )
                            }
                        }
                        is LLMChatAssistantMessage -> {
                            // One assistant message can yield two entries, the text first and then
                            // the function call, and each one is added only when its part is
                            // non-null.
                            if(message.content != null) {
                                storage.appendRawMessage {
                                    ChatMessage.AssistantCompleted(
                                        order = it,
                                        text = message.content!!,
                                    )
                                }
                            }

                            if(message.functionCall != null) {
                                storage.appendRawMessage {
                                    // Legacy function calls have no external id, so the function
                                    // name serves as both functionId and info name.
                                    ChatMessage.FunctionCall(
                                        order = it,
                                        functionId = message.functionCall!!.functionName,
                                        text = message.functionCall!!.content,
                                        info = FunctionInfo(
                                            name = message.functionCall!!.functionName,
                                        )
                                    )
                                }
                            }
                        }
                        is LLMChatAssistantMessageTool -> {
                            storage.appendRawMessage {
                                // Tool calls keep the tool's id as externalId, so the matching
                                // LLMChatToolMessage response below gets the same id.
                                ChatMessage.FunctionCall(
                                    order = it,
                                    externalId = message.id,
                                    functionId = message.toolName,
                                    text = message.content,
                                    info = FunctionInfo(
                                        name = message.toolName,
                                    )
                                )
                            }
                        }
                        is LLMChatFunctionMessage -> {
                            storage.appendRawMessage {
                                // Function results are stored as text response events under the
                                // function name.
                                ChatMessage.FunctionResponse(
                                    order = it,
                                    functionId = message.functionName,
                                    state = FunctionResponseEvent.TextResponseEvent(message.content),
                                )
                            }
                        }
                        is LLMChatMediaMessage -> continue
                        is LLMChatReasoningMessage -> continue
                        is LLMChatSystemMessage -> {
                            storage.appendRawMessage {
                                ChatMessage.System(
                                    order = it,
                                    text = message.content
                                )
                            }
                        }
                        is LLMChatToolMessage -> {
                            // Tool results carry externalId equal to the tool message id, which
                            // pairs them with the FunctionCall created from the tool call.
                            storage.appendRawMessage {
                                ChatMessage.FunctionResponse(
                                    order = it,
                                    externalId = message.id,
                                    functionId = message.toolName,
                                    state = FunctionResponseEvent.TextResponseEvent(message.content),
                                )
                            }
                        }
                        is LLMChatUserMessage -> {
                            storage.appendRawMessage {
                                ChatMessage.User(
                                    order = it,
                                    text = message.content,
                                )
                            }
                        }
                    }
                }

                Logger.info { "Migrated chat record to ${session.id}" }

                // Deleting the record in the same transaction means a later start does not find it
                // and migrate it again.
                messages.delete()
            }
        }
    }

    /**
     * Runs once per database: the migration entity's done flag stops it on later starts.
     */
    suspend fun migrateAllChatStorages() {
        val migration = change {
            ChatMigrationEntity.ensureChatMigration()
        }

        if (migration.done) {
            Logger.debug { "Chat storage migration already completed, skipping" }
            return
        }

        // Returns without marking the migration done, so if the folder appears later it is still
        // migrated on a later start.
        if (!Files.exists(chatStorageRootPath)) return

        // Only files ending in .json are treated as chat storages; for example, "abc.json" yields
        // session id "abc".
        val chatFiles = chatStorageRootPath.listDirectoryEntries()
            .filter { it.name.endsWith(".json") }

        for (chatFile in chatFiles) {
            val sessionId = chatFile.nameWithoutExtension

            try {
                Logger.info { "Starting message format migration for chat session: $sessionId" }
                // Opens the file under the same storage key that chatLoadWorker uses for this
                // session.
                withSafelySerializedStorage(
                    file = chatFile,
                    key = ChatStorageEntity.storageKeyForSessionId(sessionId),
                    Duration.ZERO,
                ) {
                    change {
                        // Files with no matching storage entity are left unchanged.
                        val storage = ChatStorageEntity.findFor(sessionId) ?: return@change

                        val oldMessages = storage.messages

                        // Only Simple messages of type User or Assistant are rewritten, into User
                        // and AssistantCompleted with the same order and text; all other messages
                        // pass through as is.
                        val migratedMessages = oldMessages.map { message ->
                            if (message is ChatMessage.Simple) {
                                when (message.type) {
                                    ChatMessageType.User -> ChatMessage.User(
                                        order = message.order,
                                        text = message.text,
                                    )
                                    ChatMessageType.Assistant -> ChatMessage.AssistantCompleted(
                                        order = message.order,
                                        text = message.text,
                                    )
                                    else -> message
                                }
                            } else {
                                message
                            }
                        }

                        // Compares the lists so storage is rewritten only when at least one
                        // message was converted.
                        if (migratedMessages != oldMessages) {
                            storage.replaceMessages(migratedMessages)
                            Logger.info { "Migration completed for chat session: $sessionId" }
                        } else {
                            Logger.debug { "No changes required for chat session: $sessionId (already in new format)" }
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.error(e) { "Failed to migrate chat session: $sessionId" }
            }
        }

        // Set after the loop whatever the result of each file, so a file that failed is not tried
        // again on later starts.
        change {
            ChatMigrationEntity.markMigrationDone()
            Logger.info { "Chat storage migration finished and marked as done" }
        }
    }

    /**
     * Active-account state read by the combineStates call in init.
     */
    private fun jetBrainsAccount() = accountManager.jba.activeAccount

    private fun enterpriseAccount() = accountManager.enterprise.activeAccount

    /**
     * Picks one worker for the current pair of accounts and runs it until collectLatest cancels it
     * on an account change.
     */
    internal suspend fun worker(
        enterprise: ToolboxEnterpriseAccount?,
        jb: JetBrainsAccount?,
    ) {
        // With no account signed in, a no-op worker runs and shows an Unavailable state asking the
        // user to log in.
        if (enterprise == null && jb == null) {
            return noOpChatWorker(
                LoadingState.Unavailable(i18n.tr("Log in to start using it"))
            )
        }

        // When both accounts are present, the enterprise account takes priority, for example
        // enterprise A and JetBrains B gives enterpriseChatWorker for A.
        if (enterprise != null) {
            return enterpriseChatWorker(
                account = enterprise,
                auth = enterpriseAuth,
                toolsProvider = enterpriseOptionsProvider,
            )
        }

        // jb is non-null here, since the case where both accounts are null has already returned.
        return jbAccountChatWorker(
            account = jb!!,
            auth = jbAiAuth,
            licensing = jbLicensing,
            jbAiProvider = jbAiProvider,
            clock = clock,
            gatewayUrl = settingsManager.settings.value.internal.aiGatewayUrl,
        )
    }

    /**
     * Runs block with the gateway of the current Loaded state; states that are not Loaded, or a
     * missing state entity, map to null and are filtered out.
     */
    private suspend fun withActiveClient(block: suspend (AiClientGateway) -> Unit) {
        val clientGatewayState =
            query { ChatInternalStateEntity.singleOrNull()?.gatewayState as? LoadingState.Loaded }
                .filterNotNullMaybe()

        // collectLatest cancels the running block and restarts it with the new client each time
        // the Loaded gateway changes.
        clientGatewayState.collectLatest { block(it.result) }
    }

    internal suspend fun chatRenameWorker() {
        // Passes a 5-second duration to chatRenameLoop.
        withActiveClient { chatRenameLoop(it, duration = 5.seconds) }
    }

    internal suspend fun chatReplyWorker() {
        withActiveClient(::chatReplyLoop)
    }

    internal suspend fun chatFunctionCallingWorker() {
        withActiveClient(::chatFunctionCallingLoop)
    }

    /**
     * Launches unloadUnusedChat with a one-minute delay for each marker whose request count is
     * zero or below.
     */
    internal suspend fun chatUnloadWorker() {
        val delayBeforeUnloadingUnusedChat = 1.minutes
        // Pairing the marker with its count makes the count part of each match the unload job
        // gets.
        each(ChatLoadMarkerEntity)
            .filter { it.requestCount <= 0 }
            .map { it to it.requestCount }
            .launchOnEach { unloadUnusedChat(it, delayBeforeUnloadingUnusedChat) }
    }

    /**
     * Watches every session and deletes its storage file after the session entity is disposed.
     */
    internal suspend fun fileCleanupWorker() {
        each(ChatSessionEntity)
            .launchOnEach { session ->
                val sessionId = session.id

                // Delete the session's storage file once the session entity is gone
                val handle = onDispose(session, currentCoroutineContext()[Rete]!!) {
                    // Builds the same "<sessionId>.json" path as chatLoadWorker; deleteIfExists
                    // does nothing if the file is already gone.
                    Logger.info { "Session $sessionId was deleted, deleting its storage file" }
                    val chatFileName = "$sessionId.json"
                    val dbPath = chatStorageRootPath.resolve(chatFileName)
                    Files.deleteIfExists(dbPath)
                }
                // Keeps the job alive so the dispose callback stays registered; when the job is
                // cancelled, the finally block removes the registration.
                try {
                    awaitCancellation()
                } finally {
                    handle.dispose()
                }
            }
    }

    /**
     * For each load marker, keeps that session's storage open until an unload is scheduled, then
     * finishes the load.
     */
    internal suspend fun chatLoadWorker() {
        each(ChatLoadMarkerEntity)
            .launchOnEach { marker ->
                val session = marker.session
                val sessionId = session.id

                val chatFileName = "$sessionId.json"
                val dbPath = chatStorageRootPath.resolve(chatFileName)
                Logger.info { "Loading chat storage from $dbPath" }

                try {
                    // The storage key comes from the session entity itself, unlike the migration,
                    // which derives it from the id string.
                    withSafelySerializedStorage(
                        file = dbPath,
                        key = ChatStorageEntity.storageKeyForSession(session),
                    ) {
                        change {
                            Logger.info { "Load done for $sessionId" }
                            // Marks the load as done with the storage found for the session, which
                            // may be null if none exists.
                            marker.setDone(ChatStorageEntity.findFor(sessionId))
                        }

                        // Keeps the storage block open until the unload worker sets
                        // unloadScheduled on this marker.
                        waitFor { marker.unloadScheduled }
                    }
                } finally {
                    // NonCancellable lets the suspending change run even when this job is being
                    // cancelled, so finishChatLoad runs on both normal exit and cancellation.
                    withContext(NonCancellable) {
                        change {
                            finishChatLoad(marker, sessionId)
                        }
                    }
                }
            }
    }
}
