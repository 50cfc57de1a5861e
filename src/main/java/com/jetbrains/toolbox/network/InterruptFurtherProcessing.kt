package com.jetbrains.toolbox.network

import okhttp3.Request

/**
 * Prevent further processing and return provided request to the caller
 *@param request [Request]
 */
class InterruptFurtherProcessing(val request: Request) : CustomizationResult
