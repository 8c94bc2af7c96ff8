// Stand-in for the cloudoc server, which can't be had: serves CDApi and the sign-in commands from memory.
package net.sylerio.cloudoc.server

import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import net.sylerio.cloudoc.api.ApiUserDetails
import net.sylerio.cloudoc.api.CDApi
import net.sylerio.cloudoc.api.NickNotAvailableException
import net.sylerio.cloudoc.api.NotFoundException
import net.sylerio.cloudoc.api.VersionInfo
import net.sylerio.cloudoc.api.cloudocsExceptions
import net.sylerio.parsec3.Parsec3WSServer
import net.sylerio.parsec3.WithAdapter
import net.sylerio.superlogin.AuthResult
import net.sylerio.superlogin.superloginApi

class ServerSession : WithAdapter() {
    var user: StoredUser? = null
}

fun randomBytes(size: Int) = ByteArray(size).also { SecureRandom().nextBytes(it) }

class StoredUser(val details: ApiUserDetails, val secret: String) {
    private val salt = randomBytes(16)
    private var rounds = 0
    private var hash = ByteArray(0)
    val tokens = HashSet<String>()

    private fun pbkdf2(password: String) = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(password.toCharArray(), salt, rounds, 256)).encoded

    fun setPassword(password: String, rounds: Int) {
        this.rounds = rounds
        hash = pbkdf2(password)
    }

    fun checkPassword(password: String) = hash.contentEquals(pbkdf2(password))
}

class CloudocStandInServer(port: Int) : Parsec3WSServer<ServerSession>(port, cloudocsExceptions, ::ServerSession) {
    internal val users = ArrayList<StoredUser>()
    private var lastId = 0L

    private fun ServerSession.signIn(user: StoredUser?, token: ByteArray = randomBytes(32)) = user?.let {
        this.user = it
        it.tokens += Base64.getEncoder().encodeToString(token)
        AuthResult(it.details.loginName, token, Cbor.encodeToByteArray(it.details))
    }

    private fun find(loginName: String) = users.find { it.details.loginName == loginName }

    init {
        on(CDApi.version) { VersionInfo("1.0", "cloudoc stand-in server", "ok") }
        on(CDApi.isLoginNameAvailable) { name -> find(name) == null }
        on(CDApi.deleteTestUser) { name -> users.remove(find(name) ?: throw NotFoundException("no user $name")) }
        on(superloginApi.slRegister) { args ->
            if (find(args.loginName) != null) return@on null
            val details = Cbor.decodeFromByteArray<ApiUserDetails>(args.data)
            if (users.any { it.details.name == details.name }) throw NickNotAvailableException(null)
            val user = StoredUser(details.copy(id = ++lastId), UUID.randomUUID().toString())
            user.setPassword(args.password, args.rounds)
            users += user
            // stands in for the message the service sends the user
            println("recovery secret for ${args.loginName}: ${user.secret}")
            signIn(user)
        }
        on(superloginApi.slLoginByPassword) { (loginName, password) ->
            signIn(find(loginName)?.takeIf { it.checkPassword(password) })
        }
        on(superloginApi.slLoginByToken) { token ->
            signIn(users.find { Base64.getEncoder().encodeToString(token) in it.tokens }, token)
        }
        on(superloginApi.slLogout) { user = null }
        on(superloginApi.slResetPasswordAndLogin) { (secret, newPassword, rounds) ->
            signIn(users.find { it.secret == secret }?.apply { setPassword(newPassword, rounds) })
        }
        on(superloginApi.slChangePassword) { (current, new, rounds) ->
            user?.takeIf { it.checkPassword(current) }?.setPassword(new, rounds) != null
        }
    }
}

fun main(args: Array<String>) {
    val port = CloudocStandInServer(args[0].toInt()).serve()
    println("cloudoc stand-in server at ws://localhost:$port")
}
