package com.jetbrains.toolbox.common.ai

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlinx.serialization.Serializable

/** How fast a model produces text, in characters per second. */
@Serializable
@JvmInline
value class TextGenerationSpeed(val charactersPerSecond: Double) : Comparable<TextGenerationSpeed> {
  override fun compareTo(other: TextGenerationSpeed): Int = charactersPerSecond.compareTo(other.charactersPerSecond)

  /** Characters produced in [tick]. */
  fun per(tick: Duration): Double = charactersPerSecond * tick.toDouble(DurationUnit.SECONDS)

  /** Time to produce [length] characters; infinite at zero speed. */
  fun per(length: Int): Duration =
    if (charactersPerSecond <= 0.0) Duration.INFINITE else (length / charactersPerSecond).seconds

  companion object {
    val ZERO: TextGenerationSpeed = TextGenerationSpeed(0.0)
  }
}

fun getCharactersPerSecond(characters: Int): TextGenerationSpeed = TextGenerationSpeed(characters.toDouble())
