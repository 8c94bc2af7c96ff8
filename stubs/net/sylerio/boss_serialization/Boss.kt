// Stand-in for the maker's boss_serialization: packs with kotlinx-serialization-cbor instead of Boss.
package net.sylerio.boss_serialization

import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.serializer

inline fun <reified T> ByteArray.decodeBoss(): T = Cbor.decodeFromByteArray(serializer<T>(), this)
