package com.jetbrains.toolbox.markdown.renderer.code

import com.jetbrains.toolbox.common.code.LanguageId
import com.jetbrains.toolbox.common.code.LanguageManager
import com.jetbrains.toolbox.common.code.Languages
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import com.jetbrains.toolbox.markdown.skeleton.childOf
import org.intellij.markdown.MarkdownTokenTypes
import org.tinylog.Logger

/**
 * Cuts everything after the last newline and keeps the newline itself. "a\nb" gives "a\n", "a\n"
 * comes back unchanged, and text with no newline becomes empty.
 */
private fun String.dropLastLineIf(condition: () -> Boolean): String {
    if (!condition()) return this
    for (index in this.indices.reversed()) {
        val char = this[index]
        if (char == '\n') {
            return this.substring(0, index + 1)
        }
    }
    return ""
}

private fun getLanguageId(block: MarkdownSkeletonBlock): LanguageId {
    val name = childOf(block, MarkdownTokenTypes.FENCE_LANG)?.text?.toString()
    if (name == null) {
        Logger.trace { "No language provided in code fence" }
        return Languages.text
    }

    // Tries known language ids first, then the alias table. Only if both fail is the raw name
    // registered as a new language.
    return LanguageManager.getLanguageId(name)
        ?: MarkdownCodeFenceUtils.findLanguageFromAlias(name)
        ?: run {
            Logger.debug { "Unknown language, registering '$name'" }
            LanguageManager.registerLanguage(name)
        }
}
