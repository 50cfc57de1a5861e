/*
 * Holds the catalog's three filter criteria and checks a course against them. A course passes only
 * if it meets every enabled criterion; false flags and a null tag accept any course.
 */
package com.jetbrains.toolbox.feature.academy.ui.data

import com.jetbrains.toolbox.feature.academy.entity.CourseData

data class CatalogFilter(
  val isBeginnerFriendly: Boolean = false,
  val isByJetBrainsAcademy: Boolean = false,
  val tag: Tag? = null,
)

fun CourseData.matches(filterState: CatalogFilter): Boolean {
  if (filterState.isBeginnerFriendly && !this.isBeginnerFriendly) return false
  if (filterState.isByJetBrainsAcademy && !this.isByJetBrainsAcademy) return false
  /**
   * The tag is compared by its value string, so LanguageTag.KOTLIN matches a course whose tags
   * contain "Kotlin".
   */
  if (filterState.tag != null && filterState.tag.value !in this.tags) return false
  return true
}
