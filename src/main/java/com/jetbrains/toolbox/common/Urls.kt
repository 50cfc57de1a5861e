package com.jetbrains.toolbox.common

/** The last path segment of [url], without its query or fragment ("a.tar.gz" for "https://h/x/a.tar.gz?s=1"). */
fun filenameFromUrl(url: String): String =
    url.substringBefore('#').substringBefore('?').trimEnd('/').substringAfterLast('/')
