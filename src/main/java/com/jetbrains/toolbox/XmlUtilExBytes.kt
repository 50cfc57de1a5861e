/*
 * Exposes a string's UTF-8 bytes as a lazy sequence through a delegated function object.
 */
package com.jetbrains.toolbox

object XmlUtilExBytes : (String) -> Sequence<Byte> by { it.toByteArray().asSequence() }
