// Stand-in for the maker's boss_serialization_mp: packs with kotlinx-serialization-cbor instead of Boss.
package net.sylerio.boss_serialization_mp

import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.serializer

object BossEncoder {
    inline fun <reified T> encode(value: T): ByteArray = Cbor.encodeToByteArray(serializer<T>(), value)
}
