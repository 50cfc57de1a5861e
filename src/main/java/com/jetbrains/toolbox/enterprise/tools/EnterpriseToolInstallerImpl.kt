/*
 * Installs a list of auto-installed tools in the background, skipping any tool already recorded in
 * a shared cache or already present in the tool manager's model. Each remaining tool is resolved
 * to a build and sorted by whether its license agreement still needs acceptance. Tools that need
 * acceptance are announced on an events flow with a deferred decision, and their install waits for
 * that decision. All installs run concurrently, and each waits for its channel to settle. Only
 * tools whose channel ended Idle are appended to the cache, so later calls skip them.
 */
package com.jetbrains.toolbox.enterprise.tools

import com.jetbrains.toolbox.enterprise.rest.AutoInstalledToolV2
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.logging.logPrefixContext
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class EnterpriseToolInstallerImpl(private val toolManager: ToolManager,
                                  private val availableTools: AvailableToolsFacade,
                                  enterpriseAutoInstalledToolsCache: EnterpriseAutoInstalledToolsCache,
                                  private val licenseAgreementManager: LicenseAgreementManager,
                                  private val coroutineScope: CoroutineScope) : EnterpriseToolInstaller {
    
    /**
     * This is the cache's own flow, so appends made here are seen by every other holder of that
     * cache.
     */
    private val cachedPreviousInstallations: MutableStateFlow<List<AutoInstalledToolV2>> = enterpriseAutoInstalledToolsCache.cache

    /**
     * The extra buffer lets emit return without suspending until 64 events are pending for slow
     * collectors.
     */
    private val _eventsFlow = MutableSharedFlow<ShowLicenseAgreement>(
        extraBufferCapacity = 64
    )
    override val eventsFlow: SharedFlow<ShowLicenseAgreement> = _eventsFlow

    override fun installAutoInstalledTools(tools: List<AutoInstalledToolV2>) {

        // Returns at once, and the caller gets no result or completion signal.
        coroutineScope.launch(logPrefixContext("install auto installed tools")) {
            // Read once to skip tools already recorded.
            val alreadyInstalledTools = cachedPreviousInstallations.value
            // IDs come from both the cache and the model; repeats are harmless because the list is
            // only used for contains checks.
            val installedToolsIds = alreadyInstalledTools.map { it.toolId } + toolManager.model.value.values.map { it.tool.toolId }

            // Skip already installed tools
            val toolBuilds = tools.filterNot { installedToolsIds.contains(it.toolId) }.mapNotNull { tool ->
                availableTools.builds
                    .queryBuildOrNull(
                        // A tool without a build gets its latest stable one.
                        tool.build?.let { build ->
                            BuildPredicate.specific(
                                toolId = tool.toolId,
                                buildNumber = build
                            )
                        } ?: BuildPredicate.latestStable(tool.toolId)
                    )
            }

            // Nothing to do when every tool is already installed or no build could be found for
            // any of them.
            if (toolBuilds.isEmpty()) return@launch

            // The first list holds tools with a non-null, unaccepted agreement; a tool with a null
            // agreement lands in the second list.
            val (euaTools, nonEuaTools) = toolBuilds
                // Non-EUA tools can be installed right away
                .associate { it to it.tool.licenseAgreement }
                .toList()
                .partition { (_, licenseAgreement) ->
                    // If EUA is not null, and not accepted, then use the accept eua flow to install
                    licenseAgreement != null && !licenseAgreementManager.isAccepted(licenseAgreement)
                }

            val nonEuaDeferreds = nonEuaTools.map {  (toolBuild, _) ->
                async {
                    // A missing state flow for the returned channel throws, which fails the whole
                    // launch.
                    val channelId = toolManager.install(toolBuild)

                    val flow = toolManager.state[channelId]
                        ?: error("Missing channel state")

                    // Suspends until the first Idle or Terminal state; only Idle counts as success
                    // below.
                    flow
                        .first { it is ChannelState.Idle || it is ChannelState.Terminal } as ChannelState

                }
            }

            val euaDeferreds = euaTools.map { (toolBuild, eua) ->
                val decision = CompletableDeferred<Boolean>()


                // Events are emitted in order before each install starts, and a collector must
                // complete the deferred or the async below never finishes.
                _eventsFlow.emit(ShowLicenseAgreement(
                    displayName = toolBuild.tool.name,
                    licenseAgreement = eua!!,
                    deferred = decision
                ))


                async {
                    // True installs exactly like the path above; false logs and yields null, which
                    // the success filter drops.
                    if (decision.await()) {
                        val channelId = toolManager.install(toolBuild)

                        val flow = toolManager.state[channelId]
                            ?: error("Missing channel state")

                        flow
                            .first { it is ChannelState.Idle || it is ChannelState.Terminal } as ChannelState
                    } else {
                        Logger.info("User rejected EUA for ${toolBuild.version.name}")
                        null
                    }
                }
            }

            // Waits for every install and decision; a thrown error in any of them propagates here.
            val channelStates =  (nonEuaDeferreds + euaDeferreds).awaitAll()

            // Filter out tool that failed installation or aborted due to EUA rejection
            val successfullyInstalledToolsIds = channelStates
                .mapNotNull { (it as? ChannelState.Idle)?.tool?.toolId }
                .toSet()



            // Filters the original input, so the cached entries keep the requested build field
            // rather than the resolved build.
            val successfullyInstalledTools = tools.filter { successfullyInstalledToolsIds.contains(it.toolId) }
            // When nothing succeeded, the cache is left unchanged.
            if (successfullyInstalledTools.isEmpty()) {
                return@launch
            }

            // Only update cache when at least one build was installed
            cachedPreviousInstallations.update { it + successfullyInstalledTools }

            Logger.info("Installed tools: $successfullyInstalledTools")

        }

    }
}
