package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.feed.FeedFilterProvider
import com.jetbrains.toolbox.feed.ToolFilter
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import com.jetbrains.toolbox.tools.provider.PathToScan
import okio.Path.Companion.toPath

/** The directories the environment file names are scanned for installed tools (the directory and one level below). */
class EnvironmentToolPathProvider(private val source: EnvironmentDescriptorSource) : LocalToolPathProvider {
    override suspend fun getPathsToScan(): Collection<PathToScan> =
        source.descriptor.value?.tools?.paths.orEmpty().map { PathToScan(it.toPath(), 1) }
}

/** The feed shows only the tools the environment file allows, when it names any. */
class EnvironmentFeedFilterProvider(private val source: EnvironmentDescriptorSource) : FeedFilterProvider {
    override suspend fun getFeedFilter(): FeedFilter? = getFeedFilterForPreloadedFeed()

    override fun getFeedFilterForPreloadedFeed(): FeedFilter? =
        source.descriptor.value?.tools?.allowedTools?.let { FeedFilter(it, ToolFilter(emptyMap()), null, false) }
}
