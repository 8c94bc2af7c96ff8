package net.sylerio.cloudoc.api

import kotlinx.serialization.Serializable

/**
 * Service version and status information.
 */
@Serializable
data class VersionInfo(
    val version: String,
    val service: String,
    val status: String,
)
