// Stand-in for the server side of the maker's parsec3 protocol: answers each command by name with a handler.
package net.sylerio.parsec3

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

open class Parsec3WSServer<S : WithAdapter>(
    port: Int, private val exceptions: ExceptionsRegistry, private val newSession: () -> S
) : WebSocketServer(InetSocketAddress("localhost", port)) {
    private val handlers = HashMap<String, (S, ByteArray) -> ByteArray>()
    private val started = CountDownLatch(1)

    fun <A, R> on(cmd: CommandDescriptor<A, R>, handler: S.(A) -> R) {
        handlers[cmd.name] = { session, args ->
            Cbor.encodeToByteArray(cmd.resultSerializer, session.handler(Cbor.decodeFromByteArray(cmd.argsSerializer, args)))
        }
    }

    /** Starts listening, waits until it does and gives the port. */
    fun serve(): Int {
        isReuseAddr = true
        start()
        started.await()
        return port
    }

    override fun onStart() = started.countDown()
    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = conn.setAttachment(newSession())
    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}
    override fun onMessage(conn: WebSocket, message: String) {}
    override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()

    override fun onMessage(conn: WebSocket, bytes: ByteBuffer) {
        val cmd = Cbor.decodeFromByteArray<Block>(bytes.toBytes())
        val reply = try {
            val handler = handlers[cmd.name] ?: throw IllegalArgumentException("unknown command ${cmd.name}")
            Block(cmd.id, data = synchronized(this) { handler(conn.getAttachment(), cmd.data!!) })
        } catch (t: Throwable) {
            Block(cmd.id, errorCode = exceptions.classCodes[t::class] ?: t::class.simpleName, errorText = t.message)
        }
        conn.send(Cbor.encodeToByteArray(reply))
    }
}
