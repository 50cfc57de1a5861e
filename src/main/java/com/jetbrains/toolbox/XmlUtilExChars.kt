/*
 * Exposes a string's chars as a lazy sequence through a delegated function object.
 */
package com.jetbrains.toolbox

object XmlUtilExChars : (String) -> Sequence<Char> by { it.asSequence() }
