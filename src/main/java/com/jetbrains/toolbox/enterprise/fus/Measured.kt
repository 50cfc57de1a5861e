/*
 * Pairs a result with a filler that takes a D and that result.
 */
package com.jetbrains.toolbox.enterprise.fus

data class Measured<T, D>(
  val result: T,
  val filler: (D, T) -> Unit
)
