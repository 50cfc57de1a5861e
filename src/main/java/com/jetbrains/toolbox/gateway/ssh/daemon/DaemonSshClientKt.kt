package com.jetbrains.toolbox.gateway.ssh.daemon
