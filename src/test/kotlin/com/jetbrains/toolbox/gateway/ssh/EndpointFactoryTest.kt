/*
 * Checks EndpointFactory.create, which reads a new connection from `user@host[:port]` text or from
 * an `ssh` command line. It returns Success with an Endpoint and the options it left unused, or
 * Failure. The endpoint helper relies on assertIs returning its argument already cast, so tests
 * can read the Success fields directly.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class EndpointFactoryTest {
    private fun endpoint(text: String): EndpointCreationResult.Success = assertIs<EndpointCreationResult.Success>(EndpointFactory.create(text))

    @Test
    fun `a new SSH connection is read from user@host or from an ssh command line`() {
        assertEquals(Endpoint(host = "example.org", port = 2222, user = "dev"), endpoint("dev@example.org:2222").connectionInfo)
        // Surrounding spaces are trimmed. With only a host given, every other Endpoint field keeps
        // its default.
        assertEquals(Endpoint(host = "buildbox"), endpoint("  buildbox ").connectionInfo)

        // The example maps `-p` to the port, `-i` to the key list and `-o User=alice` to the user.
        // The quoted key path keeps its space as one value. Options with no Endpoint field stay in
        // ignoredOptions verbatim and in order, with `-o` joined to its value by one space.
        val fromCommand = endpoint("ssh -p 2200 -i '/home/me/my key' -o User=alice -o ForwardAgent=yes -A box")
        assertEquals(Endpoint(host = "box", port = 2200, user = "alice", key = listOf("/home/me/my key")), fromCommand.connectionInfo)
        assertEquals(listOf("-o ForwardAgent=yes", "-A"), fromCommand.ignoredOptions)
    }

    @Test
    fun `an -o option may part its name and value with a space, as in ssh's config file`() {
        // Single and double quotes both keep `Port 2200` and `User alice` as one argument each,
        // and the space then separates name from value.
        assertEquals(Endpoint(host = "box", port = 2200, user = "alice"), endpoint("ssh -o 'Port 2200' -o \"User alice\" box").connectionInfo)
    }

    @Test
    fun `strings that name no usable host are refused with a reason`() {
        // These fail for four reasons: port 99999 is above 65535, `-p` has no value, a command
        // follows the host, and a quote is left open.
        assertIs<EndpointCreationResult.Failure>(EndpointFactory.create("dev@example.org:99999"))
        assertIs<EndpointCreationResult.Failure>(EndpointFactory.create("ssh -p"))
        assertIs<EndpointCreationResult.Failure>(EndpointFactory.create("ssh host uptime"))
        assertIs<EndpointCreationResult.Failure>(EndpointFactory.create("ssh 'host"))
    }
}
