package com.jetbrains.toolbox.intellij.vmoptions

import okio.FileSystem
import okio.Path.Companion.toOkioPath
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class VmOptionsManagerImplTest {
    private val temp = Files.createTempDirectory("vmoptions-test").toOkioPath()
    private val manager = VmOptionsManagerImpl(FileSystem.SYSTEM, VmOptionsValidator(FileSystem.SYSTEM, temp / "ports"))

    @Test
    fun `an edit keeps the file's options, adds the default heap and the notification address`() {
        val file = temp / "idea64.vmoptions"
        FileSystem.SYSTEM.write(file) { writeUtf8("-ea\n\n-Dfoo=bar\n") }

        manager.edit(file, VmOptionsManager.ValidationRules(VmOption.Xmx("2048m"))) { setSystemProperty("ide.managed.by.toolbox", "/opt/app") }

        val options = manager.createProvider(file)
        assertEquals(VmOption.Other("-ea"), options.options.first())
        assertEquals("bar", options.getSystemProperty("foo")?.value)
        assertEquals("/opt/app", options.getSystemProperty("ide.managed.by.toolbox")?.value)
        assertEquals("2048m", options.xmx?.value)
        val portFile = options.getSystemProperty(VmOptionsValidator.PORT_FILE_PROPERTY)?.value
        assertTrue(portFile!!.startsWith((temp / "ports").toString()))
        assertTrue(!options.getSystemProperty(VmOptionsValidator.TOKEN_PROPERTY)?.value.isNullOrBlank())
    }

    @Test
    fun `a set heap size and notification address stay as they are`() {
        val file = temp / "other.vmoptions"
        FileSystem.SYSTEM.write(file) { writeUtf8("-Xmx4g\n-Dtoolbox.notification.token=t\n-Dtoolbox.notification.portFile=/p\n") }

        manager.edit(file, VmOptionsManager.ValidationRules(VmOption.Xmx("750m"))) {}

        val options = manager.createProvider(file)
        assertEquals("4g", options.xmx?.value)
        assertEquals("t", options.getSystemProperty(VmOptionsValidator.TOKEN_PROPERTY)?.value)
        assertEquals("/p", options.getSystemProperty(VmOptionsValidator.PORT_FILE_PROPERTY)?.value)
    }
}
