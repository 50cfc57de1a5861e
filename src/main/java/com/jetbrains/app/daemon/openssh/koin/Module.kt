/*
 * Registers the SSH client's parts as Koin singletons, so each is built the first time it is
 * requested and then shared. The connection service builds one OpenSshConnectionServiceImpl, wraps
 * it in PooledSshConnectionService, and hands one coroutine scope, one command builder and one
 * paths provider to the parts that need them.
 */
package com.jetbrains.app.daemon.openssh.koin

import com.jetbrains.app.daemon.openssh.CommonOpenSshPathsProvider
import com.jetbrains.app.daemon.openssh.SshExecutableValidator
import com.jetbrains.app.daemon.openssh.askpass.AskpassServiceStarter
import com.jetbrains.app.daemon.openssh.impl.OpenSshConnectionServiceImpl
import com.jetbrains.app.daemon.openssh.impl.PooledSshConnectionService
import com.jetbrains.app.daemon.openssh.impl.SshAuthenticationManager
import com.jetbrains.app.daemon.openssh.impl.SshConnectionService
import com.jetbrains.app.daemon.openssh.impl.SshExecutableValidatorImpl
import com.jetbrains.app.daemon.openssh.impl.SshOutputDumpImpl
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshRunnerFactoryImpl
import com.jetbrains.app.daemon.openssh.impl.runner.SshAddAgentInterfaceFactory
import com.jetbrains.app.daemon.openssh.impl.runner.SshAgentConflictDetectorImpl
import com.jetbrains.app.daemon.openssh.impl.runner.SshCommandBuilder
import com.jetbrains.app.daemon.openssh.impl.runner.SshConfigDumperImpl
import com.jetbrains.app.daemon.openssh.impl.runner.SshKeyResolverImpl
import com.jetbrains.toolbox.common.WellKnownPaths
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.koin.dsl.module

/**
 * The in-process SSH client: `ssh` runs as a child process, its askpass questions reach [SshAuthenticationManager]
 * through the askpass socket, and connections are pooled by their connection info.
 */
val openSshModule = module {
    single<SshExecutableValidator> { SshExecutableValidatorImpl() }
    single { CommonOpenSshPathsProvider(get()) }
    // This one manager instance is both the connection service's authentication manager and the
    // askpass service's target, so answers given through askpass reach the same manager.
    single { SshAuthenticationManager() }
    single<SshConnectionService> {
        // The runner factory, askpass service, output dump, key resolver and connection service
        // all run in this one scope and share its lifetime.
        val scope = get<CoroutineScope>()
        // If the cache location is /cache, SSH files go under /cache/ssh and output dumps under
        // /cache/ssh/output.
        val cacheDirectory = get<WellKnownPaths>().toolboxCacheLocation.toNioPath().resolve("ssh")
        // The runner factory, config dumper and key resolver share this one builder.
        val commandBuilder = SshCommandBuilder()
        val pathsProvider = get<CommonOpenSshPathsProvider>()
        PooledSshConnectionService(
            OpenSshConnectionServiceImpl(
                authenticationManager = get(),
                openSshFactory = OpenSshRunnerFactoryImpl(commandBuilder, scope),
                askpassServiceInfo = get<AskpassServiceStarter>().start(get<SshAuthenticationManager>(), scope),
                cacheDirectory = cacheDirectory,
                sshOutputDumpImpl = SshOutputDumpImpl(cacheDirectory.resolve("output"), scope),
                commonOpenSshPathsProvider = pathsProvider,
                executableValidator = get(),
                configDumper = SshConfigDumperImpl(commandBuilder),
                keyResolver = SshKeyResolverImpl(
                    SshAddAgentInterfaceFactory {
                        // The path is worked out each time the factory lambda runs, from the first
                        // "ssh" in the file name only: /usr/bin/ssh becomes /usr/bin/ssh-add, and
                        // ssh.exe becomes ssh-add.exe in the same folder. With no recommended
                        // executable, the result is null.
                        pathsProvider.getDefaultRecommendedExecutable()?.location
                            ?.let { File(File(it).parentFile, File(it).name.replaceFirst("ssh", "ssh-add")).path }
                    },
                    commandBuilder,
                    scope,
                ),
                conflictDetector = SshAgentConflictDetectorImpl(),
                scope = scope,
            )
        )
    }
}
