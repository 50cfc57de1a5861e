package com.jetbrains.toolbox.ex.io

/** Text that only grows; each [append] gives a new buffer and leaves this one as it was. */
class PersistentBuffer private constructor(private val text: String) {
  fun append(more: String): PersistentBuffer = PersistentBuffer(text + more)

  fun asString(): String = text

  override fun toString(): String = text

  companion object {
    val EMPTY: PersistentBuffer = PersistentBuffer("")
  }
}
