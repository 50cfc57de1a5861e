/*
 * Parses a connection string in two passes: split breaks the text into shell-like words, then
 * parse walks them as ssh arguments, reading options until the first plain word, which becomes the
 * destination, and finally splits that destination into user, host and port. Every problem comes
 * back as a Failure with a message instead of an exception. parseUri rebuilds one string from a
 * link's parts and runs the same parse.
 */
package com.jetbrains.toolbox.gateway.ssh.parser

/** A connection string taken apart. */
sealed interface ParsingResult {
    data class Success(
        val host: String,
        val user: String?,
        val port: Int?,
        val identityFiles: List<String>,
        val configFile: String?,
        /** Options of an `ssh` command line that the connection does not use. */
        val ignoredOptions: List<String>,
    ) : ParsingResult

    data class Failure(val reason: String) : ParsingResult
}

/**
 * Reads what the user types into the new-connection field: `host`, `user@host`, `user@host:port`, or a whole
 * `ssh` command line such as `ssh -p 2222 -i ~/.ssh/id_ed25519 user@host`.
 */
object SshConnectionStringParser {
    /**
     * Single-letter options that take a value, either glued ('-p22') or as the next word; any
     * other dash word is kept as ignored without consuming the next word.
     */
    private val optionsWithValue = setOf('B', 'b', 'c', 'D', 'E', 'e', 'F', 'I', 'i', 'J', 'L', 'l', 'm', 'O', 'o', 'P', 'p', 'Q', 'R', 'S', 'W', 'w')

    fun parse(text: String): ParsingResult {
        val words = split(text.trim()) ?: return ParsingResult.Failure("Unbalanced quotes")
        if (words.isEmpty()) return ParsingResult.Failure("Add the connection string")
        // A leading ssh command, bare or given by a path ending in /ssh or \ssh.exe, is dropped so
        // the rest reads as its arguments.
        val args = if (words.first() == "ssh" || words.first().endsWith("/ssh") || words.first().endsWith("\\ssh.exe")) words.drop(1) else words

        var user: String? = null
        var port: Int? = null
        var config: String? = null
        val identities = mutableListOf<String>()
        val ignored = mutableListOf<String>()
        var destination: String? = null

        var i = 0
        while (i < args.size) {
            val arg = args[i]
            // Options are only read before the destination; a dash word after it counts as an
            // extra positional word and fails as a remote command. A lone '-' is taken as the
            // destination.
            if (arg.startsWith("-") && arg.length > 1 && destination == null) {
                val flag = arg[1]
                if (flag in optionsWithValue) {
                    // For '-p2222' the value is 2222; for '-p 2222' the index moves onto the
                    // value, so the i++ below skips past it.
                    val value = if (arg.length > 2) arg.substring(2) else args.getOrNull(++i)
                        ?: return ParsingResult.Failure("Option -$flag needs a value")
                    // A later -p, -l or -o Port/User overrides an earlier one while identity files
                    // accumulate; a port must lie in 1..65535.
                    when (flag) {
                        'p' -> port = value.toIntOrNull()?.takeIf { it in 1..65535 } ?: return ParsingResult.Failure("Invalid port: $value")
                        'l' -> user = value
                        'i' -> identities += value
                        'F' -> config = value
                        'o' -> when (value.substringBefore('=').substringBefore(' ').lowercase()) {
                            "port" -> port = optionValue(value).toIntOrNull()?.takeIf { it in 1..65535 } ?: return ParsingResult.Failure("Invalid port: $value")
                            "user" -> user = optionValue(value)
                            "identityfile" -> identities += optionValue(value)
                            else -> ignored += "-o $value"
                        }
                        else -> ignored += "-$flag $value"
                    }
                } else {
                    ignored += arg
                }
            } else if (destination == null) {
                destination = arg
            } else {
                // 'ssh host ls -la' fails here, naming 'ls -la'.
                return ParsingResult.Failure("Remote commands are not supported: ${args.drop(i).joinToString(" ")}")
            }
            i++
        }

        val target = destination ?: return ParsingResult.Failure("No host given")
        // The user is everything before the last @ and overrides -l, so 'a@b@host' gives user
        // 'a@b'.
        var hostPart = target.removePrefix("ssh://")
        if ('@' in hostPart) {
            user = hostPart.substringBeforeLast('@').ifEmpty { return ParsingResult.Failure("Empty user name") }
            hostPart = hostPart.substringAfterLast('@')
        }
        val host: String
        // '[::1]:2222' gives host ::1 and port 2222; text after ']' that does not start with ':'
        // is ignored.
        if (hostPart.startsWith("[")) {
            host = hostPart.substringAfter('[').substringBefore(']')
            val rest = hostPart.substringAfter(']', "")
            if (rest.startsWith(":")) port = rest.drop(1).toIntOrNull()?.takeIf { it in 1..65535 } ?: return ParsingResult.Failure("Invalid port: ${rest.drop(1)}")
        } else if (hostPart.count { it == ':' } == 1) {
            host = hostPart.substringBefore(':')
            val portText = hostPart.substringAfter(':')
            // A port here overrides one given by -p or -o Port.
            port = portText.toIntOrNull()?.takeIf { it in 1..65535 } ?: return ParsingResult.Failure("Invalid port: $portText")
        } else {
            host = hostPart
        }
        // Rejects an empty host, as from '@' alone or ':22', and one with spaces or slashes.
        if (host.isEmpty() || host.any { it.isWhitespace() || it == '/' }) return ParsingResult.Failure("Invalid host name: $host")
        return ParsingResult.Success(host, user, port, identities, config, ignored)
    }

    /** Checks the parts a link gives (user, host, port) as the one connection string they make. */
    fun parseUri(user: String?, host: String, port: String?): ParsingResult = parse(buildString {
        if (!user.isNullOrEmpty()) append(user).append('@')
        // A host containing ':' is bracketed only when a port follows, so fe80::1 with port 22
        // becomes '[fe80::1]:22' and parses back into that host and port.
        append(if (':' in host && !port.isNullOrEmpty()) "[$host]" else host)
        if (!port.isNullOrEmpty()) append(':').append(port)
    })

    /** The value of a `-o` option written as `Name=value` or `Name value`. */
    private fun optionValue(option: String): String =
        option.drop(option.substringBefore('=').substringBefore(' ').length).trim().removePrefix("=").trim()

    /** Splits on spaces outside quotes; null when a quote is left open. */
    private fun split(text: String): List<String>? {
        val words = mutableListOf<String>()
        val current = StringBuilder()
        var quote: Char? = null
        var inWord = false
        for (c in text) {
            when {
                // Quotes have no escapes, and a quote of the other kind inside them is kept
                // literally.
                quote != null && c == quote -> quote = null
                quote != null -> current.append(c)
                // Quotes may open mid-word and join what surrounds them, so a"b c"d is the single
                // word 'ab cd'; marking the word started lets "" yield an empty word.
                c == '"' || c == '\'' -> { quote = c; inWord = true }
                c.isWhitespace() -> if (inWord) { words += current.toString(); current.clear(); inWord = false }
                else -> { current.append(c); inWord = true }
            }
        }
        // An unclosed quote fails the whole text rather than guessing where it ends.
        if (quote != null) return null
        // The last word has no trailing space to flush it, so it is added here.
        if (inWord) words += current.toString()
        return words
    }
}
