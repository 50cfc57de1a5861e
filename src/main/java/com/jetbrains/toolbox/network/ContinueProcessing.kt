package com.jetbrains.toolbox.network

/**
 * Continue processing
 */
object ContinueProcessing : CustomizationResult
