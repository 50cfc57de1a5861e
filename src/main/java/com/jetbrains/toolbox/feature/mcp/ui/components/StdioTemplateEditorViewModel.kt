/*
 * Keeps the form's rows in one MutableStateFlow list and derives from it both the field
 * descriptors and the form's validity. Adding or deleting a row replaces the list, which
 * recomputes every descriptor and restarts the validity combine over the new rows' value flows.
 * validate writes an error into each row, and toConfig folds the rows back into a map from
 * parameter name to its non-null values.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameter
import com.jetbrains.toolbox.i18n.gettext.I18n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * The form for a template's user-config parameters: one row per value, starting from the parameter's defaults. A
 * parameter that takes several values gets an "add" action on its first row and "delete" on the others.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class StdioTemplateEditorViewModel(
    private val i18n: I18n,
    scope: CoroutineScope,
    private val parameters: Map<String, DxtUserConfigParameter>,
) {
    /**
     * Rows are told apart by identity, not by name, since a multi-value parameter has several rows
     * with the same name.
     */
    private class Row(val name: String, val value: MutableStateFlow<UserMcpConfigArgument?>) {
        val error = MutableStateFlow<String?>(null)
    }

    /**
     * A parameter with no defaults still gets one empty row; defaults [a, b] give two rows holding
     * a and b.
     */
    private val rows = MutableStateFlow(parameters.flatMap { (name, parameter) ->
        parameter.default.ifEmpty { listOf(null) }.map { Row(name, MutableStateFlow(it?.let(UserMcpConfigArgument::ValueArgument))) }
    })

    /**
     * The initial value is built from the starting list, so fields already has its descriptors
     * before the eager collector first runs.
     */
    val fields: StateFlow<List<FieldDescriptor>> = rows.map { list -> list.map { descriptor(it, list) } }
        .stateIn(scope, SharingStarted.Eagerly, rows.value.map { descriptor(it, rows.value) })

    // Valid while every required parameter has a value.
    val formIsValid: StateFlow<Boolean> = rows.flatMapLatest { list ->
        if (list.isEmpty()) flowOf(true)
        else combine(list.map { it.value }) { values -> list.indices.all { values[it] != null || !list[it].parameter.required } }
    }.stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * getValue throws for an unknown name, but rows are only ever created from keys of parameters.
     */
    private val Row.parameter get() = parameters.getValue(name)

    private fun descriptor(row: Row, all: List<Row>): FieldDescriptor {
        val action = when {
            !row.parameter.multiple -> null
            // By identity, the first row of this name in the current list carries Add, and every
            // later row of that name carries Delete.
            all.first { it.name == row.name } === row -> TrailingAction.Add { addRow(row.name) }
            else -> TrailingAction.Delete { rows.update { it - row } }
        }
        return FieldDescriptor(row.parameter, row.value, row.error, action)
    }

    private fun addRow(name: String) = rows.update { list ->
        val last = list.indexOfLast { it.name == name }
        // The new empty row goes right after the last row of that name: [x, y1, y2, z] plus a y
        // gives [x, y1, y2, new, z].
        list.take(last + 1) + Row(name, MutableStateFlow(null)) + list.drop(last + 1)
    }

    /** Marks each required parameter left empty; true when there is none. */
    fun validate(): Boolean {
        // Each call sets or clears every row's error, so a field that was filled in loses its
        // message on the next validate.
        rows.value.forEach { row ->
            row.error.value = if (row.value.value == null && row.parameter.required) i18n.tr("This field is required") else null
        }
        return rows.value.all { it.error.value == null }
    }

    /**
     * Empty rows are dropped, and a parameter whose rows are all empty is left out of the map
     * entirely.
     */
    fun toConfig() = UserMcpServerConfig.StdioTemplateConfig(
        parameters = rows.value.groupBy({ it.name }) { it.value.value }
            .mapValues { (_, values) -> values.filterNotNull() }
            .filterValues { it.isNotEmpty() },
    )
}
