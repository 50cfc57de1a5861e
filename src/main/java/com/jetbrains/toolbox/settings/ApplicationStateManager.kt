package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

/** What the windows showed when the program last stopped, so a restart can bring it back. */
@Serializable
data class ApplicationState(
    val navigationStacks: Map<String, List<Screen>> = emptyMap(),
) {
    @Serializable
    data class Screen(val url: String, val title: LocalizableStringDto, val navigationTitle: LocalizableStringDto)
}

interface ApplicationStateManager {
    val state: StateFlow<ApplicationState>

    fun updateState(transform: (ApplicationState) -> ApplicationState)
}
