/*
 * Exception for a nick that is not available; a null text becomes a default message.
 */
package net.sylerio.cloudoc.api

class NickNotAvailableException(text: String?) : CloudocException(text ?: "ник недоступен") {
}
