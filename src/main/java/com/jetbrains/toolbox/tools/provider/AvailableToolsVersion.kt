package com.jetbrains.toolbox.tools.provider

/**
 * Which state of the available tools a query may be answered from; the value is the time of the
 * tools' last update in epoch milliseconds.
 */
sealed interface AvailableToolsVersion {
  /**
   * Whatever is known now.
   */
  data object Current : AvailableToolsVersion

  /**
   * At least as new as [value]; an older state answers nothing.
   */
  data class Min(val value: Long) : AvailableToolsVersion

  data class Specific(val value: Long) : AvailableToolsVersion
}
