/*
 * Flow collector that discards each emitted update info and only invokes the suspend update
 * callback.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.UpdateInfo
import kotlinx.coroutines.flow.FlowCollector

private class UpdateInfoCollector<T>(private val fireUpdate: suspend () -> Unit) :
    FlowCollector<UpdateInfo> {
    override suspend fun emit(info: UpdateInfo) {
        fireUpdate()
    }
}
