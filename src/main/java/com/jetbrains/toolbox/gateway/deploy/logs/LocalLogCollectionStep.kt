/*
 * Collects the program's own logs as a zip on the IO dispatcher and returns the folder holding it;
 * this step applies in every case.
 */
package com.jetbrains.toolbox.gateway.deploy.logs

import com.jetbrains.toolbox.LocalLogCollector
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import okio.Path

/** The program's own logs, as one zip in the folder it returns. */
class LocalLogCollectionStep(private val localLogCollector: LocalLogCollector) : LogCollectionStep {
    override val title: LocalizableString = trl("Collecting local logs")

    override suspend fun isApplicable(): Boolean = true

    override suspend fun collect(progress: MutableStateFlow<Float>): Path? {
        val archive = withContext(Dispatchers.IO) { localLogCollector.collectLocalLogs(archive = true) }
        progress.value = 1f
        // The zip's folder is returned, not the zip itself, in the same way as the diagnostics
        // step; a path without a parent gives null.
        return archive.parent
    }
}
