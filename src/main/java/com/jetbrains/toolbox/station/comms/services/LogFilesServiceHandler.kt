/*
 * Answers an IDE known to the discovery service with the paths of the entries in the program's
 * logs directory.
 */
package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import com.jetbrains.toolbox.logsDirectory
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import okio.FileSystem

/** `/remoteDev/getLogs`: the paths of the program's log files, for an IDE that collects logs. */
object LogFilesMetaInfo : KotlinServiceMetaInfo<Unit, List<String>>(Unit.serializer(), ListSerializer(String.serializer())) {
    override val endpoint: String = "/remoteDev/getLogs"
}

class LogFilesServiceHandler(discoveryService: DiscoveryService) : StationRestServiceHandler<Unit, List<String>>(discoveryService) {
    override val metaInfo = LogFilesMetaInfo

    /**
     * Only the directory's direct entries are listed, so nested files show only as their folder. A
     * missing or non-directory path yields an empty list rather than an error.
     */
    override suspend fun handle(request: Unit, fromIde: IdeConnection): List<String> =
        FileSystem.SYSTEM.listOrNull(logsDirectory).orEmpty().map { it.toString() }
}
