/*
 * Puts three courses into a fresh kernel and checks the catalog's course list as the filter
 * changes: all courses by weight, the Kotlin tag, the Kotlin tag plus beginner-friendly, and a
 * reset. Each change block commits a transaction, and collectCatalogScreenData reads the result of
 * all of them so far.
 */
package com.jetbrains.toolbox.feature.academy

import com.jetbrains.toolbox.feature.academy.entity.CourseData
import com.jetbrains.toolbox.feature.academy.entity.CourseEntity
import com.jetbrains.toolbox.feature.academy.ui.data.CatalogFilterEntity
import com.jetbrains.toolbox.feature.academy.ui.data.LanguageTag
import com.jetbrains.toolbox.feature.academy.ui.data.collectCatalogScreenData
import com.jetbrains.toolbox.rhizome.initializeKernel
import fleet.kernel.change
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

class CourseCatalogTest {
  /**
   * Description and license URL are left empty; only the title, tags, beginner flag and weight
   * vary.
   */
  private fun course(title: String, weight: Int, tags: List<String>, beginner: Boolean) =
    CourseData(title, "", tags = tags, isBeginnerFriendly = beginner, weight = weight, licenseUrl = "")

  @Test
  fun `the catalog shows the courses that match its filter, highest weight first`() {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // The kernel knows only the course and filter entities and stores its data in a new temporary
    // folder.
    val kernel = initializeKernel(scope, false, listOf(CourseEntity, CatalogFilterEntity), Files.createTempDirectory("kernel"))
    try {
      // Running in the kernel's context is what lets change and the catalog reads below reach the
      // kernel.
      runBlocking(kernel) {
        change {
          CourseEntity.put("1", course("Kotlin Koans", 1, listOf("Kotlin"), beginner = true))
          CourseEntity.put("2", course("Python Basics", 5, listOf("Python"), beginner = true))
          CourseEntity.put("3", course("Kotlin Coroutines", 3, listOf("Kotlin"), beginner = false))
        }
        // Weights 5, 3 and 1 give the order 2, 3, 1.
        assertEquals(listOf("2", "3", "1"), collectCatalogScreenData().courses.map { it.externalId })

        change { CatalogFilterEntity.setTag(LanguageTag.KOTLIN) }
        // Only the Kotlin courses remain, still by weight: 3 (weight 3), then 1 (weight 1).
        assertEquals(listOf("3", "1"), collectCatalogScreenData().courses.map { it.externalId })

        change { CatalogFilterEntity.toggleBeginnerFriendly(true) }
        // The tag stays set, and beginner-friendly drops course 3, leaving 1.
        assertEquals(listOf("1"), collectCatalogScreenData().courses.map { it.externalId })

        change { CatalogFilterEntity.reset() }
        // After the reset no filter applies, so all three courses return.
        assertEquals(3, collectCatalogScreenData().courses.size)
      }
    }
    finally {
      scope.cancel()
    }
  }
}
