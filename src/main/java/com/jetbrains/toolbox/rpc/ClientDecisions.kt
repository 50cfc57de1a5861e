package com.jetbrains.toolbox.rpc

/** What the user decides during the handshake: take over a busy agent, or replace an old one. */
interface ClientDecisions {
    suspend fun shouldKickUsersAndConnect(userIdentity: String?): Boolean
    suspend fun shouldCloseAgentAndRedeploy(concurrentUserIdentity: String?): Boolean
}
