/*
 * Flow collector that ignores each emitted application manager model and just runs the supplied
 * suspend update callback.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.ApplicationManagerModel
import kotlinx.coroutines.flow.FlowCollector

private class ApplicationManagerModelCollector<T>(private val fireUpdate: suspend () -> Unit) :
    FlowCollector<ApplicationManagerModel> {
    override suspend fun emit(model: ApplicationManagerModel) {
        fireUpdate()
    }
}
