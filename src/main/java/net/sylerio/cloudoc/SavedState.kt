/*
 * Serializable record pairing the raw login token bytes with the logged-in user's details.
 */
package net.sylerio.cloudoc

import kotlinx.serialization.Serializable
import net.sylerio.cloudoc.api.ApiUserDetails

@Serializable
data class SavedState(
    val loginToken: ByteArray,
    val user: ApiUserDetails
)
