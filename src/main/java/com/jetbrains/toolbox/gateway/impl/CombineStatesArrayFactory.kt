/*
 * Supplies a fresh all-null array with one slot for each process-state flow given at construction.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.flow.Flow

/**
 * Array factory for tool process states.
 */
internal class CombineStatesArrayFactory(private val flowArray: Array<out Flow<ToolProcessState?>>) : () -> Array<ToolProcessState?> {
    /**
     * Each call allocates a new array, so three flows give three null slots.
     */
    override fun invoke(): Array<ToolProcessState?> = arrayOfNulls(flowArray.size)
}
