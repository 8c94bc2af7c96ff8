// Stand-in for the maker's parsec3 command protocol: commands declared as properties, CBOR-packed over a WebSocket.
package net.sylerio.parsec3

import java.nio.ByteBuffer
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

open class WithAdapter

class CommandDescriptor<A, R>(val name: String, val argsSerializer: KSerializer<A>, val resultSerializer: KSerializer<R>)

open class CommandHost<T : WithAdapter> {
    inline fun <reified A, reified R> command() =
        PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, CommandDescriptor<A, R>>> { _, property ->
            val descriptor = CommandDescriptor(property.name, serializer<A>(), serializer<R>())
            ReadOnlyProperty { _, _ -> descriptor }
        }
}

/** Exception codes both ways: a code to what makes the exception from a message, a class to its code. */
class ExceptionsRegistry {
    val handlers = HashMap<String, (String?) -> Throwable>()
    val classCodes = HashMap<KClass<out Throwable>, String>()
}

/** One frame: a command with its packed argument, or the reply with the same id. */
@Serializable
class Block(val id: Int, val name: String? = null, val data: ByteArray? = null,
            val errorCode: String? = null, val errorText: String? = null)

fun ByteBuffer.toBytes() = ByteArray(remaining()).also { get(it) }
