package com.jetbrains.toolbox.rhizome.ui

/** Gives a value, such as a screen's id, that is read from the database when asked for. */
fun interface IdProvider<T> {
  fun get(): T
}

/** An [IdProvider] over a value captured from a database snapshot. */
class CapturedIdProvider<T>(private val value: () -> T) : IdProvider<T> {
  override fun get(): T = value()
}
