/*
 * Pairs a label with an action run in a HandlerScope, and instances come only from the two
 * factories: default takes any action, and external builds one that opens a URL. Equality and
 * hashing both include the action lambda.
 */
package com.jetbrains.toolbox.platform.notifications

import com.jetbrains.toolbox.api.localization.LocalizableString

class NotificationLink private constructor(
  val text: LocalizableString,
  val perform: HandlerScope.() -> Unit
) {
  companion object {

    fun default(text: LocalizableString, perform: HandlerScope.() -> Unit) = NotificationLink(text, perform)

    fun external(text: LocalizableString, link: String): NotificationLink {
      return NotificationLink(text) {
        urlOpener(link)
      }
    }
  }

  override fun toString(): String {
    return "NotificationLink(text=$text, perform=$perform)"
  }

  override fun hashCode(): Int {
    var result = text.hashCode()
    result = 31 * result + perform.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is NotificationLink) return false

    if (text != other.text) return false
    // Lambdas compare by identity, so two external links with the same text and URL are still
    // unequal, because each call creates its own lambda.
    if (perform != other.perform) return false

    return true
  }
}
