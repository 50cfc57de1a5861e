/*
 * Marks a data key as required, which needs a non-null value type, or optional, which allows a
 * nullable one.
 */
package com.jetbrains.toolbox.platform.actions

import com.jetbrains.toolbox.platform.actions.context.DataKey

public sealed class Requirement<T : Any?> {
  public data class Required<T : Any>(public val key: DataKey<T>) : Requirement<T>()
  public data class Optional<T : Any?>(public val key: DataKey<T>) : Requirement<T>()
}
