package com.jetbrains.toolbox.feature.mcp.ui.components

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Before the first collector, arguments and environmentVars read as empty lists, because they are
 * shared lazily.
 */
class LocalCustomServerCardViewModel(scope: CoroutineScope) :
    CustomServerCardViewModel {
    val command = MutableStateFlow<String?>(null)

    /**
     * Every row starts empty; the first row is never removed, since only later rows get a delete
     * action.
     */
    private val _arguments = MutableStateFlow(listOf(InnerArgument(MutableStateFlow(""))))

    // The first row offers "add", every further row offers "delete" for itself.
    val arguments: StateFlow<List<LocalServerArgument>> = _arguments.map { value ->
        value.mapIndexed { n, arg ->
            LocalServerArgument(
                arg.state,
                if (n == 0) TrailingAction.Add(::addArg) else
                    TrailingAction.Delete { delArg(arg) }
            )
        }
    }.stateIn(scope, SharingStarted.Lazily, emptyList())

    private val _env = MutableStateFlow(listOf(InnerEnvironmentVariable(MutableStateFlow(""), MutableStateFlow(""))))

    // Same row actions as for the arguments.
    val environmentVars: StateFlow<List<LocalServerEnvironmentVariable>> = _env.map { value ->
        value.mapIndexed { n, env ->
            LocalServerEnvironmentVariable(
                env.keyState,
                env.valState,
                if (n == 0) TrailingAction.Add(::addEnvVar) else
                    TrailingAction.Delete { delEnvVar(env) }
            )
        }
    }.stateIn(scope, SharingStarted.Lazily, emptyList())
    private val isValid: StateFlow<Boolean> = MutableStateFlow(true)

    // Emits whether the server card is valid; a local card always is.
    override fun isValid() = isValid

    private fun addArg() {
        _arguments.update { it + InnerArgument(MutableStateFlow("")) }
    }

    /**
     * Removes the first entry equal to arg; the delete action captures the entry rather than its
     * index, so it still works after earlier rows are removed.
     */
    private fun delArg(arg: InnerArgument) {
        _arguments.update { it - arg }
    }

    private fun addEnvVar() {
        _env.update { it + InnerEnvironmentVariable(MutableStateFlow(""), MutableStateFlow(""))}
    }

    private fun delEnvVar(envVar: InnerEnvironmentVariable) {
        _env.update { it - envVar }
    }
}
