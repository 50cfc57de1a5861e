package com.jetbrains.toolbox

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A string property kept in the keychain under [key]; it reads as empty while nothing is stored. */
fun Keychain.prop(key: String): ReadWriteProperty<Any?, String> = object : ReadWriteProperty<Any?, String> {
  override fun getValue(thisRef: Any?, property: KProperty<*>): String = fetchFromKeychain(key) ?: ""

  override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) = writeToKeychain(key, value)
}
