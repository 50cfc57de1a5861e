package com.jetbrains.app.daemon.openssh.askpass

import kotlinx.coroutines.CoroutineScope

/** Answers a prompt that `ssh` sent through the askpass helper; null leaves it unanswered. */
fun interface AskpassHandler {
    suspend fun handleAskpass(sessionId: String, prompt: String): String?
}

/** Where the askpass helper is, and what `ssh` needs in its environment to reach the program. */
data class AskpassServiceInfo(val scriptLocation: String?, val environment: Map<String, String>) {
    val askpassExecutablePath: String? get() = scriptLocation
}

/** Starts the socket that the askpass helper connects to. */
interface AskpassServiceStarter {
    fun start(askpassHandler: AskpassHandler, scope: CoroutineScope): AskpassServiceInfo
}

/** Names of the Koin definitions that the askpass module needs from the program. */
object AskpassKoinDependencies {
    const val UUID = "askpass.uuid"
    const val SOCKET_PATH = "askpass.socketPath"
    const val ASKPASS_EXECUTABLE_LOCATIONS = "askpass.executableLocations"
}
