/*
 * Wraps another SocketFactory so that every socket it returns, from any of the five creation
 * overloads, first passes through noDelay, which turns on TCP_NODELAY before the caller gets it.
 */
package com.quabevel.rptt

import android.util.Log
import java.net.InetAddress
import java.net.Socket
import java.net.SocketException
import javax.net.SocketFactory

/**
 * Wraps any SocketFactory so every socket it creates has TCP_NODELAY set, so small
 * frames are not held back by Nagle's algorithm.
 */
internal class NoDelaySocketFactory(private val inner: SocketFactory) : SocketFactory() {
    /**
     * A socket that refuses TCP_NODELAY is logged and still returned, so creation never fails on
     * this setting alone.
     */
    private fun noDelay(socket: Socket): Socket {
        try {
            socket.tcpNoDelay = true
        } catch (e: SocketException) {
            Log.w("RelayClient", "TCP_NODELAY not available: ${e.message}")
        }
        return socket
    }

    /**
     * The unconnected socket gets the option before anything connects it.
     */
    override fun createSocket(): Socket = noDelay(inner.createSocket())
    override fun createSocket(host: String?, port: Int): Socket =
        noDelay(inner.createSocket(host, port))
    override fun createSocket(host: String?, port: Int, local: InetAddress?, localPort: Int): Socket =
        noDelay(inner.createSocket(host, port, local, localPort))
    override fun createSocket(host: InetAddress?, port: Int): Socket =
        noDelay(inner.createSocket(host, port))
    override fun createSocket(
        address: InetAddress?,
        port: Int,
        localAddress: InetAddress?,
        localPort: Int
    ): Socket = noDelay(inner.createSocket(address, port, localAddress, localPort))
}
