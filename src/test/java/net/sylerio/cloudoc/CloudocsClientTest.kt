/*
 * Runs CloudocsClient against an in-process CloudocStandInServer, which is started when the test
 * instance is built and stopped after each test. Every client made by client() writes its packed
 * session into the one saved slot, so saved holds whatever state was written last. Tests decode
 * that slot as SavedState to check what a later client would restore. They also build new clients
 * from it to check that a session is restored or refused. registered() gives a client that has
 * signed up alice with password pw, and most tests start from it.
 */
package net.sylerio.cloudoc

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import net.sylerio.boss_serialization.decodeBoss
import net.sylerio.cloudoc.api.ApiUserDetails
import net.sylerio.cloudoc.api.ErrorCode.LoginInUse
import net.sylerio.cloudoc.api.ErrorCode.NickInUse
import net.sylerio.cloudoc.api.ErrorCode.UnknownError
import net.sylerio.cloudoc.api.ErrorsException
import net.sylerio.cloudoc.api.Multiresult
import net.sylerio.cloudoc.api.NotFoundException
import net.sylerio.cloudoc.api.VersionInfo
import net.sylerio.cloudoc.api.multiresult
import net.sylerio.cloudoc.server.CloudocStandInServer

class CloudocsClientTest {
    /**
     * Port 0 lets the server pick a free port; serve returns that port once the server is
     * listening.
     */
    private val server = CloudocStandInServer(0)
    private val url = "ws://localhost:${server.serve()}"
    /**
     * Shared by all clients of one test, so it reflects the most recent save from any of them.
     */
    private var saved: ByteArray? = null

    private fun client(packed: ByteArray? = null) = CloudocsClient(url, packed) { saved = it }

    private suspend fun registered() = client().apply { assertTrue(register(ApiUserDetails("alice"), "pw").isOk) }

    /**
     * Waiting for userFlow to show null means checks that follow see the logged-out state rather
     * than racing the logout.
     */
    private suspend fun CloudocsClient.logoutAndWait() {
        logout()
        userFlow.waitFor(null)
    }

    @AfterTest
    fun stop() = server.stop()

    @Test
    fun register() = runBlocking<Unit> {
        val c = registered()
        // The nick is expected to default to the login name, and the id comes from the server,
        // which numbers its first user 1.
        assertEquals(ApiUserDetails("alice", "alice", id = 1), c.currentUser)
        val state = saved!!.decodeBoss<SavedState>()
        assertEquals(c.currentUser, state.user)
        assertEquals(32, state.loginToken.size)
        // A client that is already signed in refuses to register again by throwing instead of
        // returning an error result.
        assertFailsWith<IllegalStateException> { c.register(ApiUserDetails("bob"), "pw") }
        assertEquals(setOf(LoginInUse), client().register(ApiUserDetails("alice"), "pw").errorCodes)
        // bob is a new login, but the nick alice is taken, so only NickInUse is reported.
        assertEquals(setOf(NickInUse), client().register(ApiUserDetails("bob", "alice"), "pw").errorCodes)
    }

    @Test
    fun login() = runBlocking<Unit> {
        registered()
        val c = client()
        assertFalse(c.login("alice", "wrong"))
        assertNull(c.currentUser)
        assertTrue(c.login("alice", "pw"))
        assertEquals("alice", c.currentUser?.loginName)
    }

    @Test
    fun logout() = runBlocking<Unit> {
        registered().logoutAndWait()
        // After logout the stored state decodes as a null SavedState, not as a state with an empty
        // token.
        assertNull(saved!!.decodeBoss<SavedState?>())
    }

    @Test
    fun restoreSession() = runBlocking<Unit> {
        val user = registered().currentUser
        // This copy of the registration state is reused at the end, after the user has been
        // deleted, to show that a stale token is refused.
        val packed = saved
        val restored = client(packed)
        assertEquals(user, restored.currentUser)
        assertTrue(restored.changePassword("pw", "new"))
        restored.logoutAndWait()
        // saved now holds the logged-out state, so a client built from it starts with no user.
        assertNull(client(saved).currentUser)
        // the server refuses the token of a deleted user: the restored client is logged out
        restored.call(restored.api.deleteTestUser, "alice")
        client(packed).apply { call(api.version) }.userFlow.waitFor(null)
    }

    @Test
    fun changePassword() = runBlocking<Unit> {
        val c = client()
        // Without a session this throws rather than returning false, which is reserved for a wrong
        // current password.
        assertFailsWith<IllegalStateException> { c.changePassword("pw", "new") }
        assertTrue(c.register(ApiUserDetails("alice"), "pw").isOk)
        assertFalse(c.changePassword("wrong", "new"))
        assertTrue(c.changePassword("pw", "new"))
        c.logoutAndWait()
        assertFalse(c.login("alice", "pw"))
        assertTrue(c.login("alice", "new"))
    }

    @Test
    fun resetPasswordAndLogin() = runBlocking<Unit> {
        registered()
        val c = client()
        assertFalse(c.resetPasswordAndLogin("wrong secret", "new"))
        // Exactly one user exists here, and its recovery secret is read directly from the server's
        // store.
        assertTrue(c.resetPasswordAndLogin(server.users.single().secret, "new"))
        // currentUser is read only after userFlow shows a user, so the assertion does not depend
        // on when the flow updates.
        c.userFlow.waitUntil { it != null }
        assertEquals("alice", c.currentUser?.loginName)
    }

    @Test
    fun serverCommands() = runBlocking<Unit> {
        val c = registered()
        assertEquals(VersionInfo("1.0", "cloudoc stand-in server", "ok"), c.call(c.api.version))
        c.call(c.api.deleteTestUser, "alice")
        assertEquals(true, c.isLoginNameAvailable("alice"))
        assertFailsWith<NotFoundException> { c.call(c.api.deleteTestUser, "nobody") }
    }

    @Test
    fun isLoginNameAvailable() = runBlocking<Unit> {
        val c = registered()
        assertEquals(false, c.isLoginNameAvailable("alice"))
        assertEquals(true, c.isLoginNameAvailable("bob"))
        // With the server stopped, the availability check yields null and registration yields an
        // UnknownError result; neither throws.
        server.stop()
        assertNull(client().isLoginNameAvailable("bob"))
        assertEquals(setOf(UnknownError), client().register(ApiUserDetails("bob"), "pw").errorCodes)
    }

    @Test
    fun resultTypes() {
        val ok = Multiresult(42)
        assertEquals(42, ok.resultOrThrow())
        assertEquals("OK(42)", ok.toString())
        // LoginInUse is given twice but counted once: the text lists two messages.
        val error = Multiresult<Int>(LoginInUse, NickInUse, LoginInUse)
        assertTrue(error.isError)
        assertTrue(NickInUse in error)
        assertFalse(UnknownError in error)
        assertEquals("Error:[логин недоступен, ник недоступен]", error.toString())
        assertFailsWith<IllegalStateException> { error.resultOrThrow() }
        val failure = IllegalArgumentException()
        // A throw inside multiresult becomes an UnknownError result that keeps the same throwable
        // as its cause.
        val failed = multiresult { throw failure }
        assertEquals(setOf(UnknownError), failed.errorCodes)
        assertSame(failure, failed.cause)
        // Equality compares the sets of codes, so order and repeats do not matter.
        assertEquals(ErrorsException(LoginInUse, NickInUse), ErrorsException(NickInUse, LoginInUse, NickInUse))
        assertNotEquals(ErrorsException(LoginInUse), ErrorsException(LoginInUse, NickInUse))
    }
}
