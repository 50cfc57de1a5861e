/*
 * Helpers for Markdown fenced code blocks that measure a fence's indentation, rebuild the fenced
 * body with that indentation stripped, and map a language name to a LanguageId. getIndent returns
 * a count that getContent takes as its indent argument. The private alias table is read only by
 * findLanguageFromAlias.
 */
package com.jetbrains.toolbox.markdown.renderer.code

import com.jetbrains.toolbox.common.code.LanguageId
import com.jetbrains.toolbox.common.code.Languages
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import org.intellij.markdown.MarkdownTokenTypes
import java.util.Locale

object MarkdownCodeFenceUtils {
    /**
     * All names are lowercase because lookup lowercases its input before comparing.
     */
    private data class Entry(val id: LanguageId, val main: String, val aliases: Set<String>)
    /**
     * Lookup uses singleOrNull, so a name shared by two entries would resolve to null; every main
     * name and alias must appear in only one entry.
     */
    private val aliases = setOf(
        Entry(Languages.go,             "go",          setOf("golang")),
        Entry(Languages.batch,          "batch",       setOf("bat", "batchfile")),
        Entry(Languages.coffeeScript,   "coffeescript",setOf("coffee", "coffee-script")),
        Entry(Languages.javaScript,     "javascript",  setOf("js", "node")),
        Entry(Languages.markdown,       "markdown",    setOf("md")),
        Entry(Languages.powershell,     "powershell",  setOf("posh", "pwsh")),
        Entry(Languages.python,         "python",      setOf("python2", "python3", "py")),
        Entry(Languages.r,              "r",           setOf("rlang", "rscript")),
        Entry(Languages.regexp,         "regexp",      setOf("regex")),
        Entry(Languages.ruby,           "ruby",        setOf("rb")),
        Entry(Languages.yaml,           "yaml",        setOf("yml")),
        Entry(Languages.kotlin,         "kotlin",      setOf("kt", "kts")),
        Entry(Languages.terraform,      "terraform",   setOf("hcl-terraform", "hcl", "tf")),
        Entry(Languages.cSharp,         "csharp",      setOf("cs", "c#")),
        Entry(Languages.fSharp,         "fsharp",      setOf("fs", "f#")),
        Entry(Languages.shell,          "shell",       setOf("shell script", "shellscript", "bash", "zsh", "sh")),
        Entry(Languages.text,           "text",        setOf("plain")),
        Entry(Languages.c,              "c",           setOf("clang", "cc", "h")),
        Entry(Languages.objectiveC,     "objectivec",  setOf("objective-c", "objc", "obj-c")),
        Entry(Languages.cpp,            "cpp",         setOf("cxx", "c++", "cpp", "hpp",
                                                             "objective-c++", "objectivec++", "objective-cpp",
                                                             "objectivecpp", "objc++", "objcpp", "obj-c++", "obj-cpp")),
        Entry(Languages.wasm,           "wasm",        setOf("wat")),
    )

    /**
     * Only blocks of these types are kept during content extraction.
     */
    private val CONTENT_TYPES = setOf(
        MarkdownTokenTypes.CODE_FENCE_CONTENT, MarkdownTokenTypes.EOL, MarkdownTokenTypes.WHITE_SPACE,
    )

    /**
     * Return if given [char] is a space or tab.
     */
    fun isSpace(char: Char) = char == ' ' || char == '\t'

    /**
     * Find how much the block is indented.
     */
    fun getIndent(block: MarkdownSkeletonBlock): Int {
        // Text of the file before the block, used to count the whitespace that sits just before
        // the block on its line.
        val prefix = block.file.subSequence(0, block.range.start)
        val postfix = block.text

        // Reversing walks backwards from the block start and stops at the first newline or other
        // non-space character, so "  ```" starting at column 2 gives 2.
        val prefixSpaces = prefix.reversed().takeWhile(MarkdownCodeFenceUtils::isSpace).length
        val postfixSpaces = postfix.takeWhile(MarkdownCodeFenceUtils::isSpace).length

        // A prefix of 2 spaces plus block text starting with 1 space gives an indent of 3.
        return prefixSpaces + postfixSpaces
    }

    /**
     * Reconstruct content from `children` and remove `indent` number of spaces from each line.
     */
    fun getContent(indent: Int, children: List<MarkdownSkeletonBlock>): String {
        // Any child whose type is not in CONTENT_TYPES is dropped.
        val withoutIgnoreBlocks = children.filter { it.type in CONTENT_TYPES }
        // Only EOL blocks are trimmed from the ends, so the newlines next to the fences add no
        // blank lines; whitespace blocks at the borders stay.
        val withoutNewLinesOnBorders = withoutIgnoreBlocks
            .dropWhile { it.type == MarkdownTokenTypes.EOL }
            .dropLastWhile { it.type == MarkdownTokenTypes.EOL }
        // With indent 3, the line " x  y" becomes "x " + "y" = "x y", because any non-space within
        // the first indent characters is kept.
        val content = withoutNewLinesOnBorders.joinToString("") { it.text }

        // For each line, strip spaces and tabs from its first `indent` characters and keep the rest as is.
        return content.split("\n").joinToString("\n") { line ->
            line.take(indent)
                .dropWhile { isSpace(it) } + line.drop(indent)
        }
    }

    /**
     * Locale.ROOT keeps the lowercasing independent of the default locale; input is not trimmed,
     * so surrounding spaces give null.
     */
    fun findLanguageFromAlias(value: String): LanguageId? =
        aliases.singleOrNull { it.main == value.lowercase(Locale.ROOT)
                            || value.lowercase(Locale.ROOT) in it.aliases }?.id
}
