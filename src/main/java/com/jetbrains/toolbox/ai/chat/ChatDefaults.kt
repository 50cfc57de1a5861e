package com.jetbrains.toolbox.ai.chat

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * Holds default values for the chat module.
 */
object ChatDefaults {
  /**
   * How long to wait between animation ticks.
   */
  val ANIMATION_TICK: Duration = 50.milliseconds
}
