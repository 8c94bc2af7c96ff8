package net.sylerio.cloudoc.api

// dummy only keeps this constructor's signature apart from the public ones
class Multiresult<T> protected constructor(private val result: Any?, dummy: Boolean) {

    constructor(result: T) : this(result, true)

    /**
     * Codes are deduplicated into a set; passing no codes still produces an error.
     */
    constructor(vararg codes: ErrorCode) : this(Failure(codes.toSet()), true)

    // The cause is kept per result, as the ErrorCode constants are shared by every use.
    constructor(cause: Throwable, vararg codes: ErrorCode) : this(Failure(codes.toSet(), cause), true)

    class Failure(val codes: Set<ErrorCode>, val cause: Throwable? = null)

    val errorCodesOrNull by lazy { (result as? Failure)?.codes }
    val errorCodes by lazy { errorCodesOrNull ?: emptySet() }
    val cause by lazy { (result as? Failure)?.cause }

    /**
     * Only a stored Failure marks an error; any other value, null included, counts as success.
     */
    val isOk = result !is Failure
    val isError = !isOk

    operator fun contains(code: ErrorCode): Boolean {
        return code in errorCodes
    }

    fun resultOrNull(): T? = result?.let {  @Suppress("UNCHECKED_CAST") result as T}

    fun resultOrThrow(): Any? =
        if (isOk) result
        else throw IllegalStateException("Multiresult is error: $this")

    override fun toString() =
        if (isOk) if (result == Unit) "OK" else "OK($result)"
        else "Error:$errorCodes"

}
