/*
 * Koin module providing one shared XGateAuthServiceImpl, built by constructor injection and
 * resolved as XGateAuthService.
 */
package com.jetbrains.toolbox.platform.xgate.impl

import com.jetbrains.toolbox.platform.xgate.XGateAuthService
import org.koin.core.module.dsl.new
import org.koin.dsl.bind
import org.koin.dsl.module

val platformXGateModule = module {
    single { new(::XGateAuthServiceImpl) } bind XGateAuthService::class
}
