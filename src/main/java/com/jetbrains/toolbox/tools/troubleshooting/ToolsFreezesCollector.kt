/*
 * Turns each snapshot of per-process IDE status into freeze reports stored through `change`
 * transactions. An empty map wipes every report. Otherwise each pid is checked against the
 * detector: a frozen one gets a report through `reportIfNew`, and a responsive one has its report
 * deleted. A pid without a channel id is skipped, so its existing report is left as it was.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import com.jetbrains.toolbox.intellij.IntelliJDiscoveryStatusManager
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.tools.troubleshooting.entities.FreezeReportEntity
import fleet.kernel.change
import kotlinx.coroutines.flow.FlowCollector
import org.tinylog.kotlin.Logger

internal class ToolsFreezesCollector(
    private val detector: ToolsFreezesDetector,
) : FlowCollector<Map<Pid, IntelliJDiscoveryStatusManager.Status>> {
    override suspend fun emit(value: Map<Pid, IntelliJDiscoveryStatusManager.Status>) {
        // An empty map comes from the detector when the setting is off, but the status flow may
        // also emit one when no IDEs are known; either way all reports are cleared.
        if (value.isEmpty()) {
            Logger.debug { "Tools freezes detecting is disabled. Clearing all reports" }
            change {
                with(FreezeReportEntity) {
                    clearAll()
                }
            }
            return
        }

        value.forEach { (pid, status) ->
            val channelId = detector.getChannelId(pid) ?: run {
                Logger.warn { "ChannelId is not found for IDE with pid=$pid. Skipping report" }
                return@forEach
            }

            if (detector.isFrozen(pid, status)) {
                val added = change {
                    with(FreezeReportEntity) {
                        reportIfNew(pid, channelId)
                    }
                }

                // Logging only when `reportIfNew` reports a new entry keeps repeated snapshots of
                // the same freeze from repeating the message.
                if (added) {
                    Logger.info { "Tool freeze detected (pid=$pid, channelId=$channelId)" }
                }
            } else {
                // A recovered process loses its report; if there is none, this does nothing.
                change {
                    FreezeReportEntity.findByPid(pid)?.let { delete(it) }
                }
            }
        }
    }
}
