package com.jetbrains.toolbox.network

/**
 * Continue processing
 */
class ContinueProcessing : CustomizationResult
