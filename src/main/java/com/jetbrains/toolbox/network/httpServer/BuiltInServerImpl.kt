/*
 * Starts a Netty HTTP server bound to the loopback address on a port the OS picks, and sends every
 * connection through an HTTP codec and then an HttpRequestDelegator that routes by path. The
 * companion's start builds one two-thread event loop group and uses it for both accepting and
 * serving connections. It binds synchronously, then reads the real address and port back from the
 * bound channel. The returned instance keeps the group, the channel and a path-to-handler-name
 * map, and logs a summary built from them once it is constructed.
 */
package com.jetbrains.toolbox.network.httpServer

import com.jetbrains.toolbox.network.util.addHttpServerCodec
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.EventLoopGroup
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.util.concurrent.FastThreadLocalThread
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.spi.SelectorProvider
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class BuiltInServerImpl private constructor(
    override val address: InetAddress,
    override val port: Int,
    private val eventLoopGroup: EventLoopGroup,
    private val childEventLoopGroup: EventLoopGroup,
    private val channel: Channel,
    private val handlerNamesMap: Map<String, String>,
): BuiltInServer {
    private val _isWorking = AtomicBoolean(true)

    private fun getInfoString(): String {
        val handlersInfo = handlerNamesMap.map { (path, handlerName) ->
            "$path: $handlerName"
        }.joinToString("\n")
        return "Address: ${address.hostAddress} Port: $port\n" +
                "Registered handlers:\n" + handlersInfo
    }

    /**
     * Built once, when the object is created, so it reflects the handler map as passed in.
     */
    val info = getInfoString()

    companion object {
        // Names threads "Netty Builtin Server 1", "Netty Builtin Server 2" and so on, counting per
        // factory instance; FastThreadLocalThread lets Netty's FastThreadLocal use its faster
        // lookup path.
        private class BuiltInServerThreadFactory(): ThreadFactory {
            override fun newThread(r: Runnable): Thread {
                return FastThreadLocalThread(r, "Netty Builtin Server ${counter.incrementAndGet()}")
            }

            private val counter = AtomicInteger()
        }

        private fun createServerBootstrap(
            parentEventLoopGroup: EventLoopGroup,
            childEventLoopGroup: EventLoopGroup
        ): ServerBootstrap {
            val bootstrap = ServerBootstrap()
                .group(parentEventLoopGroup, childEventLoopGroup)
                .channel(NioServerSocketChannel::class.java)
            // TCP_NODELAY sends small responses without Nagle delay; both options apply to
            // accepted child sockets, not the listening one.
            return bootstrap.childOption(ChannelOption.TCP_NODELAY, true)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
        }

        private fun bind(bootstrap: ServerBootstrap): Channel {
            val address: InetAddress = Inet4Address.getLoopbackAddress()
            // Port 0 asks the OS for any free port, and sync() blocks until the bind finishes,
            // throwing if it fails.
            val future = bootstrap.bind(address, 0).sync()
            return future.channel()
        }

        @VisibleForTesting
        fun start(handlers: List<HttpRequestHandler>): BuiltInServerImpl {
            val provider = SelectorProvider.provider()
            val factory = BuiltInServerThreadFactory()
            val handlerFactory = NioIoHandler.newFactory(provider)
            // Two threads in total, shared by the accept and I/O roles, since the same group is
            // passed as both parent and child below.
            val eventLoopGroup = MultiThreadIoEventLoopGroup(2, factory, handlerFactory)
            val bootstrap = createServerBootstrap(eventLoopGroup, eventLoopGroup)
            // Runs for each accepted connection, so every channel gets its own
            // HttpRequestDelegator instance.
            bootstrap.childHandler(object : ChannelInitializer<Channel>() {
                override fun initChannel(ch: Channel) {
                    addHttpServerCodec(ch.pipeline())
                    ch.pipeline().addLast(HttpRequestDelegator(handlers))
                }
            })

            val channel = bind(bootstrap)
            // The actual port is known only after binding, for example 54321 rather than the 0
            // that was requested.
            val address = channel.localAddress() as InetSocketAddress
            val inetAddress = address.address
            val port = address.port
            // If two handlers share a path, the later one's class name overwrites the earlier one
            // in this map.
            val handlerNamesMap = handlers.associate { handler -> handler.path to handler::class.java.simpleName }
            val impl = BuiltInServerImpl(inetAddress, port, eventLoopGroup, eventLoopGroup, channel, handlerNamesMap)
            Logger.info("Built-in server started. " + impl.info)
            return impl
        }
    }
}
