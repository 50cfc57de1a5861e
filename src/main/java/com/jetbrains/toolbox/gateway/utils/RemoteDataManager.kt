package com.jetbrains.toolbox.gateway.utils

import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto

/** Fetches the texts and images an agent's answers refer to by id, and keeps them for later answers. */
interface RemoteDataManager {
    suspend fun getAll(ids: Iterable<DataIdDto>): RemoteDataSnapshot
}
