// Stand-in for the maker's superlogin client (a sign-in service, not rebuilt): plain password and token sign-in.
package net.sylerio.superlogin.client

import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.serializer
import net.sylerio.parsec3.CommandDescriptor
import net.sylerio.parsec3.ExceptionsRegistry
import net.sylerio.parsec3.Parsec3WSClient
import net.sylerio.parsec3.WithAdapter
import net.sylerio.superlogin.AuthResult
import net.sylerio.superlogin.PasswordDerivationParams
import net.sylerio.superlogin.RegisterArgs
import net.sylerio.superlogin.superloginApi

class SuperloginData<D>(val loginName: String, val loginToken: ByteArray?, val data: D?)

sealed class LoginState {
    class LoggedIn(val loginData: SuperloginData<*>) : LoginState()
    object LoggedOut : LoginState()

    fun isLoggedIn() = this is LoggedIn
}

object Registration {
    sealed class Result {
        class Success(val loginToken: ByteArray, val encodedData: ByteArray?) : Result()
        object InvalidLogin : Result()
        class NetworkFailure : Result()
    }
}

inline fun <reified D, S : WithAdapter> SuperloginClient(transport: Parsec3WSClient, savedData: SuperloginData<D>?) =
    SuperloginClient<D, S>(transport, savedData, serializer<D>())

class SuperloginClient<D, S : WithAdapter>(
    private val transport: Parsec3WSClient,
    savedData: SuperloginData<D>?,
    private val dataSerializer: KSerializer<D>,
) {
    private val _state = MutableStateFlow(savedData?.let { LoginState.LoggedIn(it) } ?: LoginState.LoggedOut)
    val state = _state.asStateFlow()
    private val connecting = Mutex()

    fun registerExceptions(registry: ExceptionsRegistry) = transport.exceptions.handlers.putAll(registry.handlers)

    /** Calls over the transport; a new connection first logs in by the token the state holds. */
    private suspend fun <A, R> rpc(cmd: CommandDescriptor<A, R>, args: A): R {
        connecting.withLock {
            val token = (state.value as? LoginState.LoggedIn)?.loginData?.loginToken
            if (transport.connect() && token != null && transport.call(superloginApi.slLoginByToken, token) == null)
                _state.value = LoginState.LoggedOut
        }
        return transport.call(cmd, args)
    }

    private fun loggedIn(r: AuthResult?) = r?.let {
        SuperloginData(it.loginName, it.loginToken, Cbor.decodeFromByteArray(dataSerializer, it.data))
            .also { data -> _state.value = LoginState.LoggedIn(data) }
    }

    suspend fun register(
        loginName: String, password: String, data: D, loginKeyStrength: Int, pbkdfRounds: Int
    ): Registration.Result {
        val args = RegisterArgs(loginName, password, pbkdfRounds, Cbor.encodeToByteArray(dataSerializer, data))
        val r = try {
            rpc(superloginApi.slRegister, args) ?: return Registration.Result.InvalidLogin
        } catch (x: IOException) {
            return Registration.Result.NetworkFailure()
        }
        loggedIn(r)
        return Registration.Result.Success(r.loginToken, r.data)
    }

    suspend fun loginByPassword(loginName: String, password: String) =
        loggedIn(rpc(superloginApi.slLoginByPassword, loginName to password))

    suspend fun logout() {
        rpc(superloginApi.slLogout, Unit)
        _state.value = LoginState.LoggedOut
    }

    suspend fun resetPasswordAndLogin(
        secret: String, newPassword: String, params: PasswordDerivationParams, loginKeyStrength: Int
    ) = loggedIn(rpc(superloginApi.slResetPasswordAndLogin, Triple(secret, newPassword, params.rounds)))

    suspend fun changePassword(
        current: String, new: String, params: PasswordDerivationParams, loginKeyStrength: Int
    ): Boolean = rpc(superloginApi.slChangePassword, Triple(current, new, params.rounds))

    suspend fun <A, R> call(cmd: CommandDescriptor<A, R>, args: A): R = rpc(cmd, args)

    suspend fun <R> call(cmd: CommandDescriptor<Unit, R>): R = rpc(cmd, Unit)
}
