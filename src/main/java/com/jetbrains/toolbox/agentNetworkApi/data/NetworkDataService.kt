package com.jetbrains.toolbox.agentNetworkApi.data

import kotlinx.rpc.annotations.Rpc

/** The texts and images that the agent's DTOs name by id. */
@Rpc
interface NetworkDataService {
    suspend fun getText(id: String): String
    /** The image's bytes. */
    suspend fun getImage(id: String): ByteArray
}
