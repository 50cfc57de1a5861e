package com.jetbrains.toolbox

import kotlinx.coroutines.flow.Flow

/** Whether the program runs without any window the user could be looking at (background work may then slow down). */
interface ApplicationBackgroundState {
    fun isBackground(): Flow<Boolean>
}
