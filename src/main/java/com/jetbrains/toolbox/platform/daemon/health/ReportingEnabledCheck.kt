package com.jetbrains.toolbox.platform.daemon.health

// Reference to the worker's reporting-enabled check.
internal class ReportingEnabledCheck(private val worker: DaemonHealthReportWorker) : () -> Boolean {
  /**
   * Asks the worker on every call, so no result is cached here.
   */
  override fun invoke(): Boolean = worker.isReportingEnabled()
}
