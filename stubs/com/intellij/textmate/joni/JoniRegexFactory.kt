// Stand-in for the TextMate grammar engine's Oniguruma-compatible regex factory (see RegexFactory).
package com.intellij.textmate.joni

import org.jetbrains.plugins.textmate.regex.RegexFactory

class JoniRegexFactory : RegexFactory
