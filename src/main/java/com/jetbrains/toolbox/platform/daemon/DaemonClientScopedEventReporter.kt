package com.jetbrains.toolbox.platform.daemon

import com.jetbrains.app.daemon.client.DaemonEventsReporter

/** The events of one daemon client, from its start until it is closed, kept apart from those of other clients. */
interface DaemonClientScopedEventReporter : DaemonEventsReporter
