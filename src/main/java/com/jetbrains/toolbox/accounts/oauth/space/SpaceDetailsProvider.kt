package com.jetbrains.toolbox.accounts.oauth.space

// Max image size is 5Mb
private const val MAX_DOWNLOAD_SIZE = 5 * 1024 * 1024L
