package com.jetbrains.toolbox

import kotlinx.coroutines.flow.Flow

/** Whether the program runs in the background: no window, no tray icon, only its services. */
interface ApplicationBackgroundState {
    fun isBackground(): Flow<Boolean>
}
