package com.jetbrains.toolbox.innosetup

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ExternalInstaller
import com.jetbrains.toolbox.tools.model.ExternalUninstaller
import com.jetbrains.toolbox.tools.model.ToolPostInstaller
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Tools that come with a Windows setup program: installed and removed through it; their logs go
 * to the program's log folder.
 */
val innoSetupModule = module {
    if (Os.isWindows()) {
        single<ExternalInstaller>(named<InnoSetupInstaller>()) { InnoSetupInstaller(get(), get(), get<WellKnownPaths>().logsHome) }
        single<ExternalUninstaller>(named<InnoSetupUninstaller>()) { InnoSetupUninstaller(get(), get(), get<WellKnownPaths>().logsHome) }
        single<ToolPostInstaller>(named<InnoSetupToolExtensionAdder>()) { InnoSetupToolExtensionAdder() }
        factory<ExtensionRegistrar>(named<InnoSetupToolExtensionRegistrar>()) { InnoSetupToolExtensionRegistrar() }
    }
}
