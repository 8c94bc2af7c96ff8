/*
 * Exception for an object that is not found; the text defaults to null, then to a fixed message.
 */
package net.sylerio.cloudoc.api

class NotFoundException(text: String? = null) : CloudocException(text ?: "объект не найден") {
}
