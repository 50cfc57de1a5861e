package com.jetbrains.toolbox.gateway

/** Whether the program is connected to an environment's agent, as plugins are told. */
enum class ConnectionState { Disconnected, Connecting, Connected, Error }
