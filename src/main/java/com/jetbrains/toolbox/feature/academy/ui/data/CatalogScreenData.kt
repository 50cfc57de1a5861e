/*
 * Builds the catalog screen state from the current filter. It keeps only the courses that match
 * the filter, sorts them by weight from highest to lowest, and returns them with the filter that
 * was used.
 */
package com.jetbrains.toolbox.feature.academy.ui.data

import com.jetbrains.toolbox.feature.academy.entity.CourseEntity

data class CatalogScreenData(
  val courses: List<CourseEntity>,
  val catalogFilter: CatalogFilter,
)

fun collectCatalogScreenData(): CatalogScreenData {
  val catalogFilter = CatalogFilterEntity.catalogFilter()
  val coursesToShow = CourseEntity.all()
    .filter { it.courseData.matches(catalogFilter) }
    .sortedByDescending { it.courseData.weight }

  return CatalogScreenData(coursesToShow, catalogFilter)
}
