/*
 * Serializable record of a file's name, byte size and checksums, used as a RemoteSignatureItem.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
public data class AssertChecksum(
    val file: String,
    val size: Long,
    override val checksums: List<RemoteChecksum>
) : RemoteSignatureItem {
  /**
   * Reports the recorded size unchanged as the download size.
   */
  override val downloadSize: Long get() = size
}
