/*
 * Shows a scrollable list of robot entities, newest first, each wrapped in a clickable island that
 * asks the UI service to load that robot and navigate away. While any robot has a load requested,
 * that row keeps full opacity and gets an animated border. Every other row is dimmed to 0.7, and
 * no row accepts clicks. A dropdown above the list holds a single option in remembered state, and
 * the screen title is set through a title effect.
 */
package com.jetbrains.toolbox.patronus.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerIcon
import com.jetbrains.toolbox.ex.compose.getUnit
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.patronus.entity.PatronusRobotEntity
import com.jetbrains.toolbox.patronus.ui.LocalPatronusUiService
import com.jetbrains.toolbox.patronus.ui.components.PatronusBuild
import com.jetbrains.toolbox.ui.components.layout.views.ViewBody
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitleEffect
import com.jetbrains.toolbox.ui.components.layout.views.ViewTopSpacer
import com.jetbrains.toolbox.ui.navigation.localNavigator
import com.jetbrains.toolbox.ui.components.gateway.Island
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.animations.animatedBorder
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.islandCornerRadius
import org.jetbrains.crystal.layout.VerticalScrollable

@Composable
fun PatronusRobotListScreen() {
    val patronusUiService = LocalPatronusUiService.current
    // The same list state drives both the LazyColumn and the scrollbar adapter, so the scrollbar
    // follows the list's scroll position.
    val state = rememberLazyListState()
    val navigator = localNavigator.current;
    // Sorting descending by startedAt puts the most recently started robot at index 0. Rows are
    // keyed by id, so they keep their identity when the order shifts.
    val robotList = PatronusRobotEntity.all().sortedByDescending { it.startedAt }
    // Only the first robot with a pending load counts. Null means nothing is loading, which is the
    // only case in which rows are clickable.
    val loading = robotList.firstOrNull { it.isLoadRequested }

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ViewTopSpacer()

        ViewBody(PaddingValues(getUnit(0))) {
            Row(
                modifier = Modifier
                    .padding(horizontal = getUnit(1))
                    .padding(bottom = getUnit(1)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The list has one option, so the dropdown starts with it selected.
                val items = listOf(SelectItem("Show all builds", "select"))
                // Remembered so the selection survives recomposition. onChange below overwrites it
                // with the chosen value.
                var value by remember { mutableStateOf(items.first().value) }

                Select(items = items, selected = value, onChange = { value = it })
            }

            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                VerticalScrollable(
                    scrollbarAdapter = rememberScrollbarAdapter(state),
                    modifier = Modifier.fillMaxSize(),
                ) {
                    LazyColumn(state = state) {
                        items(robotList.size, key = { robotList[it].id }) {
                            // The id is captured while composing the row, so the click handler
                            // passes that id rather than indexing the list when the click happens.
                            val buildId = robotList[it].id
                            // Example: if robot B is loading, B's island shows alpha 1 with an
                            // animated border, robot A's shows alpha 0.7, and clicking either does
                            // nothing until no robot reports a load request. Padding comes first
                            // in the chain, so the border and the click area sit inside the outer
                            // margin.
                            Island(
                                modifier = Modifier
                                    .padding(
                                        start = getUnit(1),
                                        top = getUnit(0.25),
                                        end = getUnit(1),
                                        bottom = getUnit(0.25)
                                    )
                                    .alpha(
                                        if (loading == null || loading == robotList[it]) 1F
                                        else 0.7F
                                    )
                                    .cursor(PointerIcon.Hand)
                                    .let { mod ->
                                        if (loading == robotList[it]) {
                                            // The border uses the island corner radius so it
                                            // follows the rounded outline.
                                            mod.animatedBorder(cornerRadius = islandCornerRadius)
                                        } else {
                                            mod
                                        }
                                    }
                                    .clickable(enabled = loading == null) {
                                        // The navigator is handed over with the id, so the service
                                        // both schedules the load and performs the navigation.
                                        patronusUiService.scheduleRobotLoadingAndNavigate(
                                            navigator,
                                            buildId
                                        )
                                    },
                            ) {
                                PatronusBuild(robotList[it])
                            }
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.width(getUnit(1)))
        }
    }

    // Runs as an effect alongside the layout, setting the screen title to the fixed Patronus
    // label.
    ViewTitleEffect(ViewTitle(notr("Patronus")))
}
