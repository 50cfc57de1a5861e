/*
 * Carries the callback that notification handlers use to open a URL.
 */
package com.jetbrains.toolbox.platform.notifications

class HandlerScope(internal val urlOpener: (url: String) -> Unit)
