package com.jetbrains.toolbox.platform.actions.context

/** A named, typed value an action may need (the window, the selected workspace...). */
class DataKey<T>(val name: String) {
    override fun toString(): String = name
}

/** The values available where an action is offered; built up with [with] as the UI nests. */
class ActionContext private constructor(private val values: Map<DataKey<*>, Any?>) {
    operator fun contains(key: DataKey<*>): Boolean = key in values

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: DataKey<T>): T? = values[key] as T?

    fun <T> with(key: DataKey<T>, value: T): ActionContext = ActionContext(values + (key to value))

    override fun toString(): String = values.toString()

    companion object {
        val empty: ActionContext = ActionContext(emptyMap())
    }
}

fun <T> dataKey(name: String): DataKey<T> = DataKey(name)
