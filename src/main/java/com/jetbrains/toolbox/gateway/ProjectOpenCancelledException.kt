package com.jetbrains.toolbox.gateway

/** A remote project's opening was called off before it began; a non-null [message] is shown to the user. */
class ProjectOpenCancelledException(message: String? = null) : Exception(message)
