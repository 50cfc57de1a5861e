package com.jetbrains.toolbox

import kotlin.time.Duration.Companion.hours

// Interval between runs of the background task.
val BACKGROUND_TASK_PERIOD = 1.hours
