/*
 * Subject choices for the catalog tag filter; matching uses the value string, so ML is compared as
 * "Machine Learning".
 */
package com.jetbrains.toolbox.feature.academy.ui.data

@Suppress("unused")
enum class SubjectTag(
  override val value: String,
): Tag {
  ALGORITHMS_AND_DATA_STRUCTURES("Algorithms and Data Structures"),
  BACKEND("Backend"),
  DATA_SCIENCE("Data Science"),
  DEEP_LEARNING("Deep Learning"),
  ML("Machine Learning"),
  MATH("Math"),
}
