/*
 * Models a chat-input attachment as either an in-memory image bitmap or a file path paired with
 * its media type.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.input

import com.jetbrains.toolbox.desktop.image.ImageBitmap
import com.jetbrains.toolbox.platform.mime.MediaType

import okio.Path

sealed class ChatAttachmentModel {
  class Image(
    private val name: String,
    val imageBitmap: ImageBitmap,
  ) : ChatAttachmentModel()

  class File(
    val path: Path,
    val mediaType: MediaType,
  ) : ChatAttachmentModel()
}
