/*
 * Serializable user record in which only name is required, since id defaults to zero and
 * nameIsApproved to false.
 */
package net.sylerio.cloudoc.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiUser(
    val id: Long = 0,
    val name: String,
    val nameIsApproved: Boolean = false,
)
