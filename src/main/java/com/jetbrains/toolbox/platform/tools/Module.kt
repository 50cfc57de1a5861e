/*
 * Builds one Koin module that passes nineteen tools-related entity types to the rhizomeEntity
 * helper, one call per type. These cover plain info, installed state, updates, downgrades,
 * ordering, progress and several request kinds. The module has no other definitions, so these
 * calls are its whole content.
 */
package com.jetbrains.toolbox.platform.tools

import com.jetbrains.toolbox.platform.tools.entities.InstalledToolEntity
import com.jetbrains.toolbox.platform.tools.entities.PendingToolRestartEntity
import com.jetbrains.toolbox.platform.tools.entities.RemoteToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolConfigurationEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolLaunchRestrictionEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolOrderEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolProgressEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.SkippedToolUpdateEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.ToolDowngradeEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.ToolUpdateEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.ToolDownloadLocalRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.ToolInstallRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.ToolUninstallRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolLaunchRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolRestartRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolShowLogsRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolShutdownRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolUpdateRequestEntity
import com.jetbrains.toolbox.platform.koin.rhizomeEntity
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Koin's module builder runs this block once, when the property is first initialized. The
 * definitions it collects only take effect after the module is loaded into a Koin application.
 */
public val platformToolsModule: Module = module {
    // Each argument is the entity's object value, not a class reference. A new tools entity type
    // is only passed to rhizomeEntity through this module if it gets its own line here.
    rhizomeEntity(ToolInfoEntity)
    rhizomeEntity(InstalledToolEntity)
    rhizomeEntity(ToolUpdateEntity)
    rhizomeEntity(ToolOrderEntity)
    rhizomeEntity(ToolInstallRequestEntity)
    rhizomeEntity(ToolUpdateRequestEntity)
    rhizomeEntity(ToolLaunchRestrictionEntity)
    rhizomeEntity(ToolLaunchRequestEntity)
    rhizomeEntity(ToolShowLogsRequestEntity)
    rhizomeEntity(ToolShutdownRequestEntity)
    rhizomeEntity(ToolRestartRequestEntity)
    rhizomeEntity(PendingToolRestartEntity)
    // Entities from the mutating packages go through the same helper as the read-side ones. The
    // list makes no distinction by package.
    rhizomeEntity(SkippedToolUpdateEntity)
    rhizomeEntity(ToolConfigurationEntity)
    rhizomeEntity(ToolUninstallRequestEntity)
    rhizomeEntity(ToolDownloadLocalRequestEntity)
    rhizomeEntity(ToolDowngradeEntity)
    rhizomeEntity(RemoteToolInfoEntity)
    // The remote info and progress entities just above and here share one load with the local
    // ones.
    rhizomeEntity(ToolProgressEntity)
}
