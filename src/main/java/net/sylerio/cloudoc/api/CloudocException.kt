package net.sylerio.cloudoc.api

/**
 * The base of every cloudoc exception.
 */
open class CloudocException(text: String, cause: Throwable? = null) : Exception(text, cause)
