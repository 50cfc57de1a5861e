/*
 * Registers the askpass pieces as Koin singletons. The deployer takes its search directories from
 * a named List<Path> binding, and the starter reuses that one deployer plus a named socket path,
 * so the lazy executable lookup is shared by every start call.
 */
package com.jetbrains.app.daemon.openssh.askpass.koin

import com.jetbrains.app.daemon.openssh.askpass.AskpassKoinDependencies
import com.jetbrains.app.daemon.openssh.askpass.AskpassServiceStarter
import com.jetbrains.app.daemon.openssh.askpass.impl.SocketBasedAskpassScriptDeployer
import com.jetbrains.app.daemon.openssh.askpass.impl.SocketBasedAskpassServiceStarterImpl

import java.nio.file.Path

import org.koin.core.qualifier.named
import org.koin.dsl.module

val openSshAskpassModule = module {
    single {
        SocketBasedAskpassScriptDeployer(
            executableSearchPaths = get<List<Path>>(named(AskpassKoinDependencies.ASKPASS_EXECUTABLE_LOCATIONS)),
        )
    }

    single<AskpassServiceStarter> {
        SocketBasedAskpassServiceStarterImpl(
            scriptDeployer = get(),
            providedAskpassSocketPath = get(named(AskpassKoinDependencies.SOCKET_PATH)),
        )
    }
}
