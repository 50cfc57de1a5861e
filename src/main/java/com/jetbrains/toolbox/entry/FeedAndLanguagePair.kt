/*
 * Pairs a feed with a UI language, feed first, so both travel downstream as one value.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.i18n.UILanguage

class FeedAndLanguagePair {
    suspend operator fun invoke(feed: RemoteFeed, language: UILanguage): Pair<RemoteFeed, UILanguage> {
        return feed to language
    }
}
