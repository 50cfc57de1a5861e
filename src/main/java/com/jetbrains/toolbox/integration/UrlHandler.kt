package com.jetbrains.toolbox.integration

import java.net.URI

/** Opens web links in the system browser. */
interface UrlHandler {
  fun openUrl(url: String)

  fun openUri(uri: URI)
}
