/*
 * Reads images and text from a map of remote data, looked up by typed id.
 */
package com.jetbrains.toolbox.gateway.utils

import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.platform.image.internal.ImageId

@JvmInline
value class RemoteDataSnapshot(private val data: Map<DataIdDto, Any>) {
  /**
   * Yields null when the id is null, has no entry, or maps to a value of another type, because the
   * safe cast turns a mismatch into null.
   */
  operator fun get(id: DataIdDto.ImageIdDto?): ImageId? = id?.let { data[it] } as? ImageId
  operator fun get(id: DataIdDto.TextIdDto?): String? = id?.let { data[it] } as? String
}
