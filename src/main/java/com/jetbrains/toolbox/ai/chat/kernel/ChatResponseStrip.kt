package com.jetbrains.toolbox.ai.chat.kernel

import com.jetbrains.toolbox.common.ai.TextGenerationSpeed
import kotlin.time.TimeSource

/** The text of an answer as it streams in, and how fast it comes. */
class ChatResponseStrip(private val timeSource: TimeSource = TimeSource.Monotonic) {
  private val started = timeSource.markNow()
  private val builder = StringBuilder()

  val text: String get() = builder.toString()

  /** Characters per second since the answer started. */
  val speed: TextGenerationSpeed
    get() {
      val seconds = started.elapsedNow().inWholeMilliseconds / 1000.0
      return if (seconds <= 0.0) TextGenerationSpeed.ZERO else TextGenerationSpeed(builder.length / seconds)
    }

  fun append(piece: String): ChatResponseStrip {
    builder.append(piece)
    return this
  }
}
