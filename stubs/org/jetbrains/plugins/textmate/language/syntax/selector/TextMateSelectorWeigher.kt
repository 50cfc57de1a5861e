// Stand-in for the TextMate grammar engine's scope selector weigher, written from the program's calls.
package org.jetbrains.plugins.textmate.language.syntax.selector

interface TextMateSelectorWeigher

class TextMateSelectorWeigherImpl : TextMateSelectorWeigher

/** The same weigher; weights would be cached. */
fun TextMateSelectorWeigher.caching(): TextMateSelectorWeigher = this
