package com.jetbrains.toolbox.agent

/** Where the agent listens for one of its servers. */
sealed class ListenOn {
    abstract val presentableAddress: String

    data class Uds(val path: String) : ListenOn() {
        override val presentableAddress: String get() = "unix:$path"
    }

    data class Tcp(val address: String, val port: Int) : ListenOn() {
        override val presentableAddress: String get() = "tcp://$address:$port"
    }

    data class Udp(val address: String, val port: Int) : ListenOn() {
        override val presentableAddress: String get() = "udp://$address:$port"
    }
}

/** How to reach a started agent: its RPC server, its optional REST server, and the token both ask for. */
data class ConnectionDetails(
    val rpcListenOn: ListenOn,
    val restListenOn: ListenOn?,
    val authToken: String,
)
