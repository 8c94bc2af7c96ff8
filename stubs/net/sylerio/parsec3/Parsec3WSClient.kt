// Stand-in for the maker's parsec3 WebSocket client.
package net.sylerio.parsec3

import java.io.IOException
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

class Parsec3WSClient(private val url: String) {
    val exceptions = ExceptionsRegistry()
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<Block>>()
    private val lastId = AtomicInteger()
    private var socket: WebSocketClient? = null

    /** Connects unless connected already; true when it opened a new connection. */
    suspend fun connect(): Boolean = withContext(Dispatchers.IO) {
        synchronized(this@Parsec3WSClient) {
            if (socket?.isOpen == true) return@withContext false
            val s = object : WebSocketClient(URI(url)) {
                override fun onOpen(handshake: ServerHandshake) {}
                override fun onMessage(message: String) {}
                override fun onMessage(bytes: ByteBuffer) {
                    val reply = Cbor.decodeFromByteArray<Block>(bytes.toBytes())
                    pending.remove(reply.id)?.complete(reply)
                }
                override fun onClose(code: Int, reason: String?, remote: Boolean) {
                    for (id in pending.keys) pending.remove(id)?.completeExceptionally(IOException("connection to $url lost"))
                }
                override fun onError(ex: Exception) {}
            }
            s.isDaemon = true
            if (!s.connectBlocking()) throw IOException("can't connect to $url")
            socket = s
            true
        }
    }

    suspend fun <A, R> call(cmd: CommandDescriptor<A, R>, args: A): R {
        connect()
        val id = lastId.incrementAndGet()
        val reply = CompletableDeferred<Block>().also { pending[id] = it }
        socket!!.send(Cbor.encodeToByteArray(Block(id, cmd.name, Cbor.encodeToByteArray(cmd.argsSerializer, args))))
        val r = reply.await()
        r.errorCode?.let { throw exceptions.handlers[it]?.invoke(r.errorText) ?: Exception("$it: ${r.errorText}") }
        return Cbor.decodeFromByteArray(cmd.resultSerializer, r.data!!)
    }

    companion object {
        fun withSession(url: String) = Parsec3WSClient(url)
    }
}
