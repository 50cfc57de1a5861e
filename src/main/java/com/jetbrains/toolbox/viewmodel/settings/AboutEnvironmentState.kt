package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.app.os.Os
import kotlinx.datetime.Instant

/** The program's build, as the About section shows it; [buildTextToCopy] is what its copy button copies. */
data class AppVersionState(val buildNumber: String, val buildDate: Instant, val buildTextToCopy: String)

/** The machine a remote environment runs on, as its About card shows it. */
data class AboutEnvironmentState(val os: OsInfo, val core: CoreInfo, val storage: StorageInfo, val agent: AgentInfo)

data class OsInfo(val type: Os, val presentableName: String)

/** A [lowResourceWarning] is shown beside the entry when the machine has too little of it. */
data class CoreInfo(val cpuArch: String, val cpuCores: Int, val ramBytes: Long?, val lowResourceWarning: String?)

data class StorageInfo(val availableBytes: Long, val totalBytes: Long, val lowResourceWarning: String?)

/** The build of the agent that serves the environment. */
data class AgentInfo(val build: String)
