/*
 * Checks where hosts for a new SSH environment come from. OpenSshImportedConfigsProviderImpl reads
 * an OpenSSH config file into aliases with their options. IntellijSshConfigImporter reads an IDE's
 * "options" folder into SSH configurations joined with the projects recently opened over them.
 * Both read real files written into a temporary folder.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport

import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.ImportedSshConnectionInfo
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigImporter
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshRecentProject
import com.jetbrains.toolbox.gateway.ssh.configImport.openssh.OpenSshImportedConfigsProviderImpl
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath

/** Hosts for the new SSH environment field come from the user's OpenSSH configuration and the IDEs' SSH settings. */
class SshConfigImportTest {
  /**
   * JUnit makes a new instance for each test method by default, so each test gets its own folder.
   */
  private val dir = createTempDirectory("ssh-import").toOkioPath()

  @Test
  fun `OpenSSH hosts with their options, wildcard patterns skipped`() = runBlocking {
    val config = dir / "config"
    FileSystem.SYSTEM.write(config) {
      // The `Host *` block is a wildcard pattern and yields no entry. `Host dev box` yields two
      // aliases sharing the options below it.
      writeUtf8("Host *\n  User nobody\nHost dev box\n  HostName dev.example.test\n  User alice\n  Port 2222\n  IdentityFile /keys/id\n")
    }
    val imported = OpenSshImportedConfigsProviderImpl(config.toString(), FileSystem.SYSTEM).getImportedSshConfigs().single()
    // Aliases keep the order in which they appear on the Host line.
    assertEquals(listOf("dev", "box"), imported.configs.map { it.alias })
    // The fields are, in order, host name, port, user and key files.
    assertEquals(ImportedSshConnectionInfo("dev.example.test", 2222, "alice", listOf("/keys/id")), imported.configs.first().connectionInfo)
  }

  @Test
  fun `IDE SSH configurations come with the projects opened over them`() {
    // The importer is given the parent folder and reads both XML files from its "options"
    // subfolder.
    val options = dir / "options"
    FileSystem.SYSTEM.createDirectories(options)
    FileSystem.SYSTEM.write(options / "sshConfigs.xml") {
      writeUtf8("""<application><component name="SshConfigs"><configs>
        <sshConfig host="build.example.test" id="c1" port="2200" username="bob" />
        <sshConfig host="other.example.test" id="c2" username="eve" />
        </configs></component></application>""")
    }
    FileSystem.SYSTEM.write(options / "sshRecentConnections.v2.xml") {
      writeUtf8("""<application><component name="SshRecentConnections"><option name="connections"><list>
        <RecentConnection><option name="configId" value="c1" /><option name="projects"><list>
          <RecentProject><option name="projectPath" value="/home/bob/app" /><option name="productCode" value="IU" />
            <option name="buildNumber" value="241.1" /><option name="pathToIde" value="/opt/idea" /></RecentProject>
        </list></option></RecentConnection></list></option></component></application>""")
    }
    val imported = IntellijSshConfigImporter(FileSystem.SYSTEM).import(dir)
    // c2 has no port attribute and gets 22. Entries keep the file's order.
    assertEquals(listOf(2200, 22), imported.map { it.sshConfig.port })
    // Projects attach to a configuration through configId; c1 links the one project to bob's host.
    assertEquals(listOf(IntellijSshRecentProject("/home/bob/app", "IU", "241.1", "/opt/idea")), imported.first().recentConnections.projects)
    // c2 appears in no recent connection, so its project list is empty rather than missing.
    assertEquals(emptyList(), imported.last().recentConnections.projects)
  }
}
