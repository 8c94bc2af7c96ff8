/*
 * Declares an empty generic CommandHost subclass whose type parameter must extend WithAdapter.
 */
package net.sylerio.cloudoc

import net.sylerio.parsec3.CommandHost
import net.sylerio.parsec3.WithAdapter

class CloudocServerApi<T : WithAdapter> : CommandHost<T>() {
}
