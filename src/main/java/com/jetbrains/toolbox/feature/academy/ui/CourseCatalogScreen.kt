/*
 * Shows the course catalog from the course list and the active filter read by
 * collectCatalogScreenData. An empty list gives an empty-state page whose button resets the filter
 * entity. Otherwise each course becomes a card in a lazy grid. Both branches use the same header,
 * so the filter control stays reachable even when no course matches.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.runtime.Composable
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.feature.academy.entity.CourseEntity
import com.jetbrains.toolbox.feature.academy.ui.components.CatalogCourseCard
import com.jetbrains.toolbox.feature.academy.ui.components.CourseCatalogFilter
import com.jetbrains.toolbox.feature.academy.ui.components.LocalCourseCardStyle
import com.jetbrains.toolbox.feature.academy.ui.data.CatalogFilter
import com.jetbrains.toolbox.feature.academy.ui.data.CatalogFilterEntity
import com.jetbrains.toolbox.feature.academy.ui.data.collectCatalogScreenData
import com.jetbrains.toolbox.feature.academy.ui.images.AcademyImageKeys
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.page.components.Page
import com.jetbrains.toolbox.ui.page.components.PageChrome
import com.jetbrains.toolbox.ui.page.components.PageHeader
import com.jetbrains.toolbox.ui.page.components.ProvidePageLazyGridColumnCount
import com.jetbrains.toolbox.ui.page.spec.PageTitleSpec
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon

@Composable
fun CourseCatalogScreen() {
    // The pair is destructured once per composition, so both branches read the same courses and
    // filter.
    val (courses, filter) = collectCatalogScreenData()

    if (courses.isEmpty()) {
        val i18n = LocalI18n.current
        Page {
            ProvidePageLazyGridColumnCount {
                PageChrome.Empty(
                    i18n.tr("We don't have any courses that match these filters"),
                    header = { CoursesHeader(filter) },
                    icon = { EmptyCatalogIcon() },
                    action = {
                        Button(
                            i18n.tr("Reset filters"),
                            onClick = changeDatabase {
                                // The reset is passed to changeDatabase, and its returned value
                                // serves as the click handler, so the filter changes only when the
                                // button is pressed.
                                CatalogFilterEntity.reset()
                            }
                        )
                    }
                )
            }
        }
    } else {
        Page {
            val cardStyle = LocalCourseCardStyle.current
            PageChrome.LazyGrid(
                header = { CoursesHeader(filter) },
                minItemWidth = cardStyle.minWidth,
            ) {
                // Compose lazy layouts need unique keys, so course ids must not repeat in the
                // list. Keying by id keeps each card's state with its course when the list
                // changes.
                items(
                    courses.size,
                    key = {
                        courses[it].id
                    }
                ) {
                    courseItemContent(courses, it)
                }
            }
        }
    }
}

/** The catalog's grid cell [index]: that course's card. */
@Composable
private fun courseItemContent(courses: List<CourseEntity>, index: Int) {
    CatalogCourseCard(courses[index])
}

/** The empty catalog's picture: the filter icon, large. */
@Composable
private fun EmptyCatalogIcon() {
    Icon(AcademyImageKeys.filter, size = 8.unit)
}

/**
 * Used by both branches: the title is the translatable text "Courses", and the filter control is
 * rendered in the header's content lambda.
 */
@Composable
private fun CoursesHeader(filter: CatalogFilter) {
    PageHeader(PageTitleSpec.Text(trl("Courses"))) {
        CourseCatalogFilter(filter)
    }
}
