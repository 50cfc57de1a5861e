package com.jetbrains.toolbox.common.extensions

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

val String.nullIfBlank: String? get() = ifBlank { null }

val String.nullIfEmpty: String? get() = ifEmpty { null }

val <T> List<T>.nullIfEmpty: List<T>? get() = ifEmpty { null }

val <T> Set<T>.nullIfEmpty: Set<T>? get() = ifEmpty { null }

@JvmName("nullIfBlankOf") fun String.nullIfBlank(): String? = nullIfBlank

@JvmName("nullIfEmptyOf") fun String.getNullIfEmpty(): String? = nullIfEmpty

fun String.toUriOrNull(): URI? = try {
    URI(this).takeIf { it.scheme != null }
} catch (e: Exception) {
    null
}

/** The decoded "name=value" pairs of a query or fragment; a name given twice keeps its last value. */
private fun parseParameters(text: String?): Map<String, String> =
    text.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
        val name = pair.substringBefore('=')
        val value = if ('=' in pair) pair.substringAfter('=') else ""
        URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
    }

fun URI.parseQuery(): Map<String, String> = parseParameters(rawQuery)

fun parseFragment(uri: URI): Map<String, String> = parseParameters(uri.rawFragment)

@JvmName("parseFragmentOf")
fun URI.parseFragment(): Map<String, String> = parseFragment(this)

fun parseFragment(uri: String): Map<String, String> = parseParameters(uri.substringAfter('#', ""))

fun URI.withPath(path: String?): URI = URI(
    URI(scheme, userInfo, host, port, path, null, null).toString() +
        rawQuery?.let { "?$it" }.orEmpty() + rawFragment?.let { "#$it" }.orEmpty()
)

fun URI.withQuery(query: String?): URI = URI(
    URI(scheme, userInfo, host, port, path, query, null).toString() + rawFragment?.let { "#$it" }.orEmpty()
)

fun URI.addFragmentParameter(name: String, value: String): URI = addFragmentParameters(mapOf(name to value))

/** Adds (or replaces) "name=value" pairs in the fragment, keeping the pairs already there. */
fun URI.addFragmentParameters(parameters: Map<String, String>): URI {
    val merged = parseFragment(this) + parameters
    val fragment = merged.entries.joinToString("&") { (k, v) ->
        URLEncoder.encode(k, Charsets.UTF_8) + "=" + URLEncoder.encode(v, Charsets.UTF_8).replace("+", "%20")
    }
    val base = toString().substringBefore('#')
    return URI("$base#$fragment")
}

/** True for the domain itself and its subdomains ("a.example.com" belongs to "example.com", "badexample.com" not). */
fun URI.belongsToDomain(domain: String): Boolean {
    val host = host?.lowercase() ?: return false
    val d = domain.lowercase()
    return host == d || host.endsWith(".$d")
}

@Suppress("UNCHECKED_CAST")
fun <K, V : Any> Map<K, V?>.filterNotNullValues(): Map<K, V> = filterValues { it != null } as Map<K, V>

/** Replaces characters that are not allowed in a directory name on any of the supported systems. */
fun String.sanitizeDirName(): String = replace(Regex("""[\\/:*?"<>|\u0000-\u001f]"""), "_").trim().trimEnd('.').ifEmpty { "_" }

fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

/** A copy with the element at [fromIndex] moved to [toIndex]. */
fun <T> List<T>.move(fromIndex: Int, toIndex: Int): List<T> =
    toMutableList().apply { add(toIndex, removeAt(fromIndex)) }
