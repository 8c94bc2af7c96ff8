/*
 * Declares server commands as parsec3 CommandHost delegates: a version query, a login name
 * availability check and test user deletion.
 */
package net.sylerio.cloudoc.api

import net.sylerio.parsec3.CommandHost
import net.sylerio.parsec3.WithAdapter

class ServerApi<T: WithAdapter> : CommandHost<T>() {

    val version by command<Unit, VersionInfo>()
    val isLoginNameAvailable by command<String, Boolean>()
    val deleteTestUser by command<String, Unit>()

}
