package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.gateway.dummy.DummyRemoteDevExtension
import com.jetbrains.toolbox.gateway.ssh.SshRemoteProvider
import com.jetbrains.toolbox.platform.image.internal.getImage
import com.jetbrains.toolbox.theme.sshBackgroundColors

object BuiltinPlugins {
    /**
     * The dummy plugin exists only in SNAPSHOT builds; listOfNotNull drops the null, so release
     * builds return SSH alone.
     */
    internal fun available(): List<BuiltinPlugin> {
        return listOfNotNull(
            if (Build.isSNAPSHOT) {
                // Entrypoints are fully qualified class names held as strings, so moving or
                // renaming those classes does not update them.
                BuiltinPlugin(
                    PluginId("dummy"),
                    "Dummy",
                    createPluginDescription("Dummy", "Connect to a client running locally"),
                    Build.buildNumber,
                    getImage(DummyRemoteDevExtension.dummyLogo),
                    "com.jetbrains.toolbox.gateway.dummy.DummyRemoteDevExtension"
                )
            } else null,
            BuiltinPlugin(
                PluginId("ssh"),
                "SSH",
                createPluginDescription("SSH", "Connect to a remote machine via SSH"),
                Build.buildNumber,
                getImage(SshRemoteProvider.sshLogo),
                "com.jetbrains.toolbox.gateway.ssh.SshRemoteDevExtension",
                sshBackgroundColors
            )
        )
    }
}
