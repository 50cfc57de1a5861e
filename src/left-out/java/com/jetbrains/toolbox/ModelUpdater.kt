/*
 * Keeps a shared application model current by rebuilding it whenever local items, the remote feed
 * or channel settings emit. A coroutine launched at construction turns each emission into an
 * update reason and calls updateModel. updateModel filters the current snapshot of each source,
 * passes them to the model builder and publishes the result to the model holder. A mutex lets only
 * one rebuild run at a time.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger
import kotlin.coroutines.CoroutineContext

class ModelUpdater(
    private val locals: LocalApplications,
    private val remotes: RemoteApplicationsAccess,
    settings: ChannelSettingsManager,
    private val modelHolder: ApplicationManagerModelHolderImpl,
    private val modelBuilder: ApplicationManagerModelBuilder,
    private val filter: ApplicationFilter,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : CoroutineScope {
    /**
     * Held for the whole rebuild, so background rebuilds and doExplicitRequest callers queue up
     * instead of overlapping.
     */
    private val updateModelMutex = Mutex()

    // Any change to local items, the remote feed or channel settings requests a model rebuild
    private val updateModelRequest = merge(
        locals.localItems.map { ModelUpdateReason.LOCAL_FEED_UPDATED },
        locals.detectedItems.map { ModelUpdateReason.LOCAL_FEED_UPDATED },
        locals.installingItems.map { ModelUpdateReason.LOCAL_FEED_UPDATED },

        remotes.remoteFeed.map { ModelUpdateReason.REMOTE_FEED_UPDATED },
        settings.channelSettingsUpdated.map { ModelUpdateReason.CHANNEL_SETTINGS_UPDATED },
    )

    init {
        launch {
            // collectLatest cancels an unfinished rebuild when a newer reason arrives, so a burst
            // of emissions settles on a rebuild from the latest state.
            updateModelRequest.collectLatest { reason ->
                try {
                    updateModel(reason)
                } catch (e: Throwable) {
                    // Logging instead of rethrowing keeps this collector running for later
                    // requests.
                    Logger.error(e, "")
                }
            }
        }
    }

    internal suspend fun updateModel(reason: ModelUpdateReason) : ApplicationManagerModel {
        updateModelMutex.withLock {
            Logger.info("" + reason)
            // Read once and passed both filtered and raw, so both arguments come from one
            // snapshot.
            val detected = locals.detectedItems.value

            val filteredOnline = filter.filterFeeds(remotes.remoteFeed.value.items)
            val filteredPatches = filter.filterPatches(remotes.remoteFeed.value.patches)
            val filteredInstalling = filter.filterLocalItems(locals.localInstallingItems)
            val filteredLocal = filter.filterLocalItems(locals.localItems.value)
            val filteredDetected = filter.filterLocalItems(detected)

            val model = modelBuilder.buildModel(
                filteredOnline,
                filteredPatches,
                filteredInstalling,
                filteredLocal,
                filteredDetected,
                detected
            )
            modelHolder.model.value = model
            return model
        }
    }

    /**
     * Unlike background rebuilds, exceptions here reach the caller.
     */
    suspend fun doExplicitRequest(reason: ModelUpdateReason) {
        updateModel(reason)
    }
}
