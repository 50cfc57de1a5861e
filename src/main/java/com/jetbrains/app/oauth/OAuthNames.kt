package com.jetbrains.app.oauth

/** The OAuth types under the package name some callers import; one set of classes, in platform.oauth. */
typealias OAuthException = com.jetbrains.toolbox.platform.oauth.OAuthException

typealias OAuthAuthorizationServerMetadata = com.jetbrains.toolbox.platform.oauth.protocol.OAuthAuthorizationServerMetadata
