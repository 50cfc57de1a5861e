package com.jetbrains.toolbox.frontend.api

import com.jetbrains.toolbox.frontend.FrontendDialogEntity
import com.jetbrains.toolbox.frontend.FrontendSettingsEntity
import com.jetbrains.toolbox.platform.koin.rhizomeEntity
import org.koin.dsl.module

/** The entities the main process and the UI process share: dialogs and the UI process settings. */
val frontendApiModule = module {
  rhizomeEntity(FrontendDialogEntity)
  rhizomeEntity(FrontendSettingsEntity)
}
