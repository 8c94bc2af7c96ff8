/*
 * Serializable user record; asApiUser is built once at construction, and the one-argument
 * constructor uses a single string as both login and display name.
 */
package net.sylerio.cloudoc.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiUserDetails(
    val loginName: String,
    val name: String,
    val nameIsApproved: Boolean = false,
    val isSearchable: Boolean = true,
    val id: Long = 0,
) {
    val asApiUser: ApiUser = ApiUser(id, name, nameIsApproved)

    constructor(onlyName: String): this(onlyName, onlyName)
}
