// Stand-in for the TextMate grammar engine, written from the program's calls. No grammar bundles ship
// with the program, so a language is known only by its root scope and its text lexes as one token of
// that scope.
package org.jetbrains.plugins.textmate.language.syntax

/** The grammar of one language, known here by its root scope. */
class TextMateLanguageDescriptor(val rootScopeName: CharSequence)

class TextMateSyntaxTableCore {
  fun getLanguageDescriptor(scope: CharSequence): TextMateLanguageDescriptor = TextMateLanguageDescriptor(scope)
}
