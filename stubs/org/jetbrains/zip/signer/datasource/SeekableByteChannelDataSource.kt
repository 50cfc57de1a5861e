// Stand-in for the zip signing library's data source, written from the program's calls: random-access
// reads of an archive.
package org.jetbrains.zip.signer.datasource

import java.nio.ByteBuffer
import java.nio.channels.SeekableByteChannel

interface DataSource {
  fun size(): Long

  /** Reads [length] bytes at [offset]; fails when the source is shorter. */
  fun read(offset: Long, length: Int): ByteBuffer
}

class SeekableByteChannelDataSource(private val channel: SeekableByteChannel) : DataSource {
  override fun size(): Long = channel.size()

  override fun read(offset: Long, length: Int): ByteBuffer {
    val buffer = ByteBuffer.allocate(length)
    channel.position(offset)
    while (buffer.hasRemaining()) {
      if (channel.read(buffer) < 0) throw java.io.EOFException("Archive ends before ${offset + length}")
    }
    return buffer.flip()
  }
}
