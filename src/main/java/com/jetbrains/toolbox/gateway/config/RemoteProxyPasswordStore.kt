package com.jetbrains.toolbox.gateway.config

/** The proxy password that the program hands an environment's agent. */
interface RemoteProxyPasswordStore {
    var proxyPassword: String
}
