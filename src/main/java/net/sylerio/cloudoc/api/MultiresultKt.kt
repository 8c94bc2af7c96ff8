/*
 * Wraps a block's value, or any Throwable it throws tagged UnknownError, in a Multiresult.
 */
@file:JvmName("MultiresultKt")

package net.sylerio.cloudoc.api

inline fun <R> multiresult(text: String="неизвестная ошибка в блоке protect",f: () -> R) = try {
    Multiresult(f())
} catch (t:Throwable) {
    Multiresult<R>(t, ErrorCode.UnknownError)
}
