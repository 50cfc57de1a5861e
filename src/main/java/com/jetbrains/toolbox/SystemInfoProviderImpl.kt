/*
 * Reports total physical memory through the JVM's operating-system management bean.
 */
package com.jetbrains.toolbox

import java.lang.management.ManagementFactory

class SystemInfoProviderImpl : SystemInfoProvider {
    override fun getTotalMemory(): Long {
        // The cast needs the com.sun extension interface and throws ClassCastException without it;
        // the size is in bytes.
        val operatingSystemMXBean =
            ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean
        return operatingSystemMXBean.totalMemorySize
    }
}
