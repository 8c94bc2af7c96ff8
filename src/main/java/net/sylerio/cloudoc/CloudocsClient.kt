/*
 * Wraps a superlogin client over a Parsec3 websocket session and keeps a saved login state (token
 * plus user details) that is restored from Boss-packed bytes at construction and handed back
 * packed through the save callback on every change. An init coroutine mirrors the superlogin login
 * state into that saved state, while register and login also set it directly. The current user is
 * published through userFlow, and the login guards read it: register, login and password reset
 * require no user, changePassword requires one. Remote commands go through call, which forwards to
 * the superlogin client.
 */
package net.sylerio.cloudoc

import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.sylerio.boss_serialization.decodeBoss
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.cloudoc.api.ApiUserDetails
import net.sylerio.cloudoc.api.CDApi
import net.sylerio.cloudoc.api.ErrorCode
import net.sylerio.cloudoc.api.InternalError
import net.sylerio.cloudoc.api.Multiresult
import net.sylerio.cloudoc.api.NickNotAvailableException
import net.sylerio.cloudoc.api.ServerApi
import net.sylerio.cloudoc.api.cloudocsExceptions
import net.sylerio.mp_logger.LogTag
import net.sylerio.mp_logger.debug
import net.sylerio.mp_logger.error
import net.sylerio.mp_logger.info
import net.sylerio.mp_logger.warning
import net.sylerio.mp_tools.globalLaunch
import net.sylerio.parsec3.CommandDescriptor
import net.sylerio.parsec3.Parsec3WSClient
import net.sylerio.parsec3.WithAdapter
import net.sylerio.superlogin.PasswordDerivationParams
import net.sylerio.superlogin.client.LoginState
import net.sylerio.superlogin.client.Registration
import net.sylerio.superlogin.client.SuperloginClient
import net.sylerio.superlogin.client.SuperloginData

/**
 * The save callback receives freshly encoded bytes each time the state is set, including an
 * encoded null after logout, so the caller can store them and pass them back as packedStateData
 * later.
 */
class CloudocsClient(
    url: String,
    packedStateData: ByteArray? = null,
    private val savePackedStateData: (ByteArray)->Unit = {}

    ): LogTag("CCLI") {

    val api: ServerApi<WithAdapter> = CDApi

    // Null when no packed data is given, or when it holds a packed null. In that case the client
    // starts logged out and the superlogin client gets no stored token.
    private var savedState: SavedState? = packedStateData?.let { it.decodeBoss<SavedState?>() }
    // Seeded with the restored user, so userFlow reports a user right away when valid saved state
    // was given.
    val _userFlow = MutableStateFlow(savedState?.user)
    val userFlow = _userFlow.asStateFlow()

    // With saved state present, the superlogin client starts with the stored login name, token and
    // user, so it can resume the session without a password.
    private val slc =
        SuperloginClient<ApiUserDetails, ClientSession>(
            Parsec3WSClient.withSession(url),
            savedState?.let { SuperloginData(it.user.loginName, it.loginToken, it.user) }
        ).apply {
            registerExceptions(cloudocsExceptions)
        }

    init {
        // The packed data is decoded a second time here only to print it; savedState is not
        // touched.
        println("packed saved state:\n${packedStateData?.size} bytes")
        println("decoded saved state:\n${packedStateData?.let {
            it.decodeBoss<SavedState?>()
        }}")
        println("Initial loaded saved state: $savedState")
        println("Initial loaded saved user: ${savedState?.user}")
        // keep the saved state in sync with the superlogin login state
        globalLaunch {
            slc.state.collect {
                println(">>>> ${it.isLoggedIn()}")
                when(it) {
                    is LoginState.LoggedIn -> {
                        // Both the token and the user data must be present here, because the
                        // non-null assertions throw inside this collecting coroutine otherwise.
                        val ld = it.loginData as SuperloginData<ApiUserDetails>
                        println("+++++++++++++ setting logged in +++++++++++++++++")
                        println("+++++++++++++ ${ld.data?.loginName} +++++++++++++++++")
                        setSavedState(SavedState(ld.loginToken!!, ld.data!!))
                    }
                    LoginState.LoggedOut -> {
                        println("logged out !!!!!!!!!!!!!!!!!!!!!!!!!!!!!")
                        setSavedState(null)
                    }
                }
            }
        }
    }

    // stores the state, persists it packed with Boss and publishes the user
    private fun setSavedState(value: SavedState?) {
        // Memory is updated and persisted before the flow is published, so userFlow collectors see
        // a user whose state is already saved.
        savedState = value
        savePackedStateData(BossEncoder.encode(value))
        _userFlow.value = value?.user
        debug { "saved state st $value"}
    }

    // Login status follows the user, not the token, so every login guard depends on what was last
    // published to the flow.
    val currentUser: ApiUserDetails? get() = _userFlow.value

    // A non-null user only replaces the user inside the existing saved state and keeps its token;
    // with no saved state it only logs an error and changes nothing, and null clears everything.
    private fun setCurrentUser(value: ApiUserDetails?) {
        info { "setting current user to $value" }
        if(value != null) {
            if (savedState == null)
                error { "попытка установить currentUser при отсутствии токена" }
            else
                setSavedState(savedState?.copy(user = value))
        }
        else {
            warning { "clearing up saved state by setting currentUser to null" }
            setSavedState(null)
        }
    }

    fun isLoggedIn() = currentUser != null
    fun requireNotLoggedIn() {
        if (isLoggedIn())
            throw IllegalStateException("недопустимая операция: пользователь авторизован")
    }

    fun requireLoggedIn() {
        if (!isLoggedIn())
            throw IllegalStateException("недопустимая операция: пользователь не авторизован")
    }

    suspend fun register(
        newUser: ApiUserDetails,
        password: String,
        pbkdfRounds: Int = 50_000,
        loginKeyStrength: Int = 2048
    ): Multiresult<Unit> {
        requireNotLoggedIn()
        // This throw, like requireNotLoggedIn, happens before the try block, so it reaches the
        // caller instead of becoming a Multiresult.
        val loginName = newUser.loginName ?:
            throw IllegalArgumentException("у нового пользователя необходимо установить loginName")

        try {
            val r = slc.register(loginName, password, newUser, loginKeyStrength, pbkdfRounds)
            return when (r) {
                is Registration.Result.Success -> {
                    // The user is taken from the server's encoded reply rather than newUser. A
                    // missing reply throws InternalError, which the Throwable catch below turns
                    // into UnknownError carrying the exception.
                    val actualUser: ApiUserDetails = r.encodedData?.let { it.decodeBoss<ApiUserDetails>() }
                        ?: throw InternalError("сервис не предоставил данные пользователя")
                    setSavedState(SavedState(r.loginToken, actualUser))
                    Multiresult(Unit)
                }

                Registration.Result.InvalidLogin -> {
                    Multiresult(ErrorCode.LoginInUse)
                }

                is Registration.Result.NetworkFailure -> {
                    Multiresult(ErrorCode.UnknownError)
                }
            }
        } catch(e: NickNotAvailableException) {
            return Multiresult(ErrorCode.NickInUse)
        } catch (x: Throwable) {
            x.printStackTrace()
            return Multiresult(x, ErrorCode.UnknownError)
        }
    }

    suspend fun login(loginName: String, password: String): Boolean {
        requireNotLoggedIn()
        // A null result means the login failed and gives false. A non-null result lacking a token
        // or data throws InternalError to the caller.
        slc.loginByPassword(loginName,password)?.let {
            if (it.loginToken == null)
                throw InternalError("сервис не предоставил токен после логина")
            if (it.data == null)
                throw InternalError("сервис не предоставил данные пользователя после логина")
            setSavedState(SavedState(it.loginToken!!, it.data!!))
            return true
        }
        return false
    }

    suspend fun logout() {
        if (!isLoggedIn()) return
        // The saved state is not cleared here; that relies on the collector in init seeing
        // LoggedOut. yield lets it run first only when it shares this dispatcher.
        slc.logout()
        yield()
    }

    suspend fun resetPasswordAndLogin(
        secret: String, newPassword: String, pbkdfRounds: Int = 50_000, loginKeyStrength:Int = 2048
    ): Boolean {
        requireNotLoggedIn()
        // The result is used only for the Boolean. The saved state is updated only if the
        // superlogin client reports LoggedIn to the collector.
        val data = slc.resetPasswordAndLogin(secret,newPassword,PasswordDerivationParams(pbkdfRounds), loginKeyStrength)
        yield()
        return data != null
    }

    suspend fun changePassword(
        currentPassword: String, newPassword: String, pbkdfRounds: Int = 50_000, loginKeyStrength:Int = 2048
    ): Boolean {
        requireLoggedIn()
        return slc.changePassword(currentPassword, newPassword, PasswordDerivationParams(pbkdfRounds), loginKeyStrength)
    }

    suspend fun <A,R> call(cmd: CommandDescriptor<A,R>, args: A): R {
        return slc.call(cmd, args)
    }

    suspend fun <R> call(cmd: CommandDescriptor<Unit,R>): R {
        return slc.call(cmd)
    }

    // Returns true or false from the server, or null when the call throws for any reason, so null
    // means unknown rather than taken.
    suspend fun isLoginNameAvailable(name: String): Boolean? {
        return try {
            call(api.isLoginNameAvailable, name)
        } catch (x: Throwable) {
            x.printStackTrace()
            null
        }
    }
}
