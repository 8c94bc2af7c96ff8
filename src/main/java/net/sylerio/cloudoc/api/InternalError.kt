/*
 * Exception for internal failures; a null text becomes a default message, and the cause is
 * optional.
 */
package net.sylerio.cloudoc.api

class InternalError(text: String?, cause: Throwable? = null) : CloudocException(text ?: "внутренняя ошибка", cause)
