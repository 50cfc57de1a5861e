/*
 * Registers the troubleshooting services as Koin singletons: each get() is resolved by parameter
 * type from the definitions Koin holds, and getOrNull() passes null when no definition matches.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import com.jetbrains.toolbox.platform.koin.rhizomeEntity
import com.jetbrains.toolbox.tools.troubleshooting.entities.CrashReportEntity
import com.jetbrains.toolbox.tools.troubleshooting.entities.FreezeReportEntity
import org.koin.dsl.module

/**
 * Crash and freeze reports of running tools: detection, the data collected and the upload.
 */
val toolsTroubleshootingModule = module {
    single { UploadFileService() }
    single { DiagnosticDataService(get(), get(), get()) }
    single { ProblemInfoService(get(), get(), getOrNull(), getOrNull()) }
    // With createdAtStart, the freeze detector is built when Koin starts rather than on first use.
    single(createdAtStart = true) { ToolsFreezesDetector(get(), get(), get(), get()) }
    single { ToolsOperationsService(get(), get(), get(), get()) }
    single { YoutrackReportService(get()) }
    single { DaemonFailureReportService(get(), get(), get(), get(), get()) }
    rhizomeEntity(CrashReportEntity)
    rhizomeEntity(FreezeReportEntity)
}
