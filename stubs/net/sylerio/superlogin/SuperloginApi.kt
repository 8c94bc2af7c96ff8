// Stand-in for the maker's superlogin sign-in service (not rebuilt): the sign-in commands its client and the server share.
package net.sylerio.superlogin

import kotlinx.serialization.Serializable
import net.sylerio.parsec3.CommandHost
import net.sylerio.parsec3.WithAdapter

class PasswordDerivationParams(val rounds: Int)

@Serializable
class RegisterArgs(val loginName: String, val password: String, val rounds: Int, val data: ByteArray)

/** A signed-in user: its login name, token and packed user data. */
@Serializable
class AuthResult(val loginName: String, val loginToken: ByteArray, val data: ByteArray)

class SuperloginApi<T : WithAdapter> : CommandHost<T>() {
    val slRegister by command<RegisterArgs, AuthResult?>()
    val slLoginByPassword by command<Pair<String, String>, AuthResult?>()
    val slLoginByToken by command<ByteArray, AuthResult?>()
    val slLogout by command<Unit, Unit>()
    /** Recovery secret, new password, rounds. */
    val slResetPasswordAndLogin by command<Triple<String, String, Int>, AuthResult?>()
    /** Current password, new password, rounds. */
    val slChangePassword by command<Triple<String, String, Int>, Boolean>()
}

val superloginApi = SuperloginApi<WithAdapter>()
