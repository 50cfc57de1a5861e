/*
 * Pairs the disk usage manager's current status with its latest usage snapshot.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.diskUsage.DiskUsage
import com.jetbrains.toolbox.diskUsage.DiskUsageManager

data class DiskUsageViewState(
    val status: DiskUsageManager.Status,
    val diskUsage: DiskUsage,
)
