/*
 * Ranks header sources; lower values are applied last and override others.
 */
package com.jetbrains.toolbox.network

enum class CustomHeaderSource(val value: Int) {
  DYNAMIC_USER_DEFINED(1),

  USER_DEFINED(2),

  EXTERNAL(3),
}
