/*
 * Exception for an exhausted storage limit; a null text becomes a default message.
 */
package net.sylerio.cloudoc.api

class StorageLimitException(text: String?) : CloudocException(text ?: "лимит на хранение исчерпан") {
}
