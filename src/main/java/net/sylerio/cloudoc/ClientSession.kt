/*
 * Defines an empty session type that inherits all behaviour from WithAdapter.
 */
package net.sylerio.cloudoc

import net.sylerio.parsec3.WithAdapter

class ClientSession : WithAdapter() {
}
