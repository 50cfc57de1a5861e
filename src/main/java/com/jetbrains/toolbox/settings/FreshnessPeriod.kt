/*
 * Serializable pairing of a Freshness level with the instant it lasts until, checked against the
 * system clock.
 */
package com.jetbrains.toolbox.settings

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class FreshnessPeriod(val freshness: Freshness, val until: Instant) {
  fun isFresh() = freshness != Freshness.Installed && until > Clock.System.now()
  /**
   * Only a fresh period with more days than the target qualifies, e.g. Revealed (30) to Explored
   * (14).
   */
  fun canBeUpgradedTo(targetFreshness: Freshness) = isFresh() && freshness.days.days > targetFreshness.days.days
}
