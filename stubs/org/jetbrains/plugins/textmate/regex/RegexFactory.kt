// Stand-in for the TextMate grammar engine's regex layer, written from the program's calls. With no
// grammars to run, the factories only pass each other along.
package org.jetbrains.plugins.textmate.regex

interface RegexFactory

/** Remembers the last match of each regex; wraps [delegate]. */
class RememberingLastMatchRegexFactory(val delegate: RegexFactory) : RegexFactory

/** The same factory; compiled regexes would be cached. */
fun RegexFactory.cachingRegexProvider(): RegexFactory = this
