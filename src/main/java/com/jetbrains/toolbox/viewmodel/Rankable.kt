package com.jetbrains.toolbox.viewmodel

/**
 * Something a search filter can match; a higher rank is a better match and 0 is no match.
 */
interface Rankable {
    fun rankByMatch(filter: String): Int
}

/**
 * The items that match [filter], best match first; equal ranks keep their order.
 */
fun <T : Rankable> List<T>.rankedByMatch(filter: String): List<T> =
    map { it to it.rankByMatch(filter) }
        .filter { (_, rank) -> rank > 0 }
        .sortedByDescending { (_, rank) -> rank }
        .map { (item, _) -> item }
