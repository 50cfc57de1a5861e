/*
 * Keeps one shared, durable entity that holds the Clock used to read wall-clock time. create, run
 * in a ChangeScope, returns the existing entity or registers the type and makes a new one. now
 * reads the time from the single stored entity, so it relies on create having run first. The clock
 * is stored as a string, and only Clock.System can be written or read back.
 */
package com.jetbrains.toolbox.rhizome

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.DurableEntityType
import fleet.kernel.rebase.shared

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class WallClockEntity(override val eid: EID) : Entity {

  /**
   * Encodes the clock as the string "system"; any other clock, or any other decoded string, fails
   * with an error.
   */
  private object ClockSerializer : KSerializer<Clock> {
    override val descriptor: SerialDescriptor
      get() = String.serializer().descriptor

    override fun serialize(encoder: Encoder, value: Clock) {
      if (value === Clock.System) {
        encoder.encodeString("system")
      }
      else {
        kotlin.error("Can't serialize non-system clocks")
      }
    }

    override fun deserialize(decoder: Decoder): Clock {
      val string = decoder.decodeString()
      if (string == "system") return Clock.System
      else kotlin.error("Unknown clock type: $string")
    }

  }

  companion object : DurableEntityType<WallClockEntity>(WallClockEntity::class, ::WallClockEntity) {
    context(_: ChangeScope)
    fun create(clock: Clock): WallClockEntity {
      return shared {
        // An existing entity is reused, so repeated calls keep the first clock and ignore later
        // arguments.
        val self = singleOrNull()
        if (self != null) self
        else {
          register(WallClockEntity)
          new {
            it[ClockAttribute] = clock
          }
        }

      }
    }

    fun now(): Instant {
      return single().clock.now()
    }

    private val ClockAttribute: Attributes<WallClockEntity>.Required<Clock> = requiredValue("clock", ClockSerializer)
  }

  val clock: Clock by ClockAttribute

}
