package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tbe.test.access.api.isTbeTestAccessEnabled
import org.koin.core.module.Module
import org.koin.dsl.module

/** The test-access services, registered only when the program runs for automated tests. */
val tbeTestAccess: Module
    get() = module {
        if (isTbeTestAccessEnabled()) {
            single { RemoteDevCommandExecutor() }
        }
    }
