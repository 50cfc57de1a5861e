package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * Keeps tools from being launched while something changes them, such as the organisation's
 * configuration.
 */
interface LaunchRestrictionManager {
    enum class LaunchProhibitionReason { CONFIGURING_BY_ENTERPRISE }

    fun prohibitLaunch(channelId: ChannelId, reason: LaunchProhibitionReason)

    /**
     * Lifts [reason], or every reason when null.
     */
    fun allowLaunch(channelId: ChannelId, reason: LaunchProhibitionReason? = null)

    /**
     * True while any tool may not be launched.
     */
    fun isLaunchProhibited(): Flow<Boolean>

    /**
     * Why each channel may not be launched now; a channel that may be launched is absent.
     */
    val prohibitions: Flow<Map<ChannelId, Set<LaunchProhibitionReason>>>
}

class LaunchRestrictionManagerImpl : LaunchRestrictionManager {
    override val prohibitions = MutableStateFlow<Map<ChannelId, Set<LaunchRestrictionManager.LaunchProhibitionReason>>>(emptyMap())

    override fun prohibitLaunch(channelId: ChannelId, reason: LaunchRestrictionManager.LaunchProhibitionReason) {
        prohibitions.update { it + (channelId to (it[channelId].orEmpty() + reason)) }
    }

    override fun allowLaunch(channelId: ChannelId, reason: LaunchRestrictionManager.LaunchProhibitionReason?) {
        prohibitions.update { current ->
            val left = if (reason == null) emptySet() else current[channelId].orEmpty() - reason
            if (left.isEmpty()) current - channelId else current + (channelId to left)
        }
    }

    override fun isLaunchProhibited(): Flow<Boolean> = prohibitions.map { it.isNotEmpty() }
}

/**
 * For environments where nothing restricts launches.
 */
class EmptyLaunchRestrictionManager : LaunchRestrictionManager {
    override fun prohibitLaunch(channelId: ChannelId, reason: LaunchRestrictionManager.LaunchProhibitionReason) = Unit
    override fun allowLaunch(channelId: ChannelId, reason: LaunchRestrictionManager.LaunchProhibitionReason?) = Unit
    override fun isLaunchProhibited(): Flow<Boolean> = flowOf(false)
    override val prohibitions: Flow<Map<ChannelId, Set<LaunchRestrictionManager.LaunchProhibitionReason>>> = flowOf(emptyMap())
}
