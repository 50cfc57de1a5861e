package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LockableBooleanDto

/** A setting that the organisation may have locked; the settings pages show the tools' own type. */
typealias LockableValue<T> = com.jetbrains.toolbox.tools.LockableValue<T>

fun LockableBooleanDto.toLockableValue(): LockableValue<Boolean> = LockableValue(value, isLocked)
