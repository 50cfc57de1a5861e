package com.jetbrains.toolbox.feature.academy

import com.jetbrains.toolbox.feature.academy.entity.CourseData
import com.jetbrains.toolbox.feature.academy.entity.CourseEntity
import com.jetbrains.toolbox.settings.SettingsManager
import fleet.kernel.change
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import org.tinylog.kotlin.Logger

/**
 * The course catalog service's list of courses: the Java system property `academy.catalog.url`, else the
 * catalog of the courses' web pages.
 */
private val courseCatalogUrl: String
  get() = System.getProperty("academy.catalog.url") ?: "https://academy.vendor.example/api/courses"

/** One course of the catalog service's list. */
@Serializable
private class CatalogCourse(val id: String, val course: CourseData)

/** Fetches the course catalog into [CourseEntity] each time the internal academyTab setting turns on. */
fun CoroutineScope.loadCourseCatalog(settingsManager: SettingsManager, httpClient: HttpClient) {
  launch {
    settingsManager.settings
      .map { it.internal.academyTab }
      .distinctUntilChanged()
      .collectLatest { enabled ->
        if (!enabled) return@collectLatest
        try {
          val courses = httpClient.get(courseCatalogUrl).body<List<CatalogCourse>>()
          change { courses.forEach { CourseEntity.put(it.id, it.course) } }
          Logger.info("Course catalog: ${courses.size} courses from $courseCatalogUrl")
        }
        catch (e: Exception) {
          currentCoroutineContext().ensureActive()
          Logger.warn(e, "Course catalog not loaded from $courseCatalogUrl")
        }
      }
  }
}
