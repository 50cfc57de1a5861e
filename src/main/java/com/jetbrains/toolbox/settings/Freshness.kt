package com.jetbrains.toolbox.settings

import kotlinx.datetime.DatePeriod

/**
 * Freshness levels, each with a day period shrinking from 120 for Unseen to 0 for Installed.
 */
enum class Freshness(val days: DatePeriod) {
  Unseen(DatePeriod(days = 120)),
  Revealed(DatePeriod(days = 30)),
  Explored(DatePeriod(days = 14)),
  Installed(DatePeriod(days = 0))
}
