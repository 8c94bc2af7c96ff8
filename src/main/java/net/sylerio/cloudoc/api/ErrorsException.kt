/*
 * Exception holding a set of error codes, with a message that joins their texts by commas;
 * equality and hash use only that set, so order and duplicates don't matter.
 */
package net.sylerio.cloudoc.api

class ErrorsException(vararg code: ErrorCode) : CloudocException(code.joinToString(", ") { it.getText() }) {
    val codes = code.toSet()

    override fun equals(other: Any?): Boolean {
        if( this === other ) return true
        if( other == null || this::class != other::class  ) return false
        if( codes != (other as ErrorsException).codes ) return false
        return true
    }

    override fun hashCode() = codes.hashCode()
}
