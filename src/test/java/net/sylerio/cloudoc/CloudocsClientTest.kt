package net.sylerio.cloudoc

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import net.sylerio.cloudoc.api.ApiUserDetails
import net.sylerio.cloudoc.api.NotFoundException
import net.sylerio.cloudoc.api.VersionInfo
import net.sylerio.cloudoc.server.CloudocStandInServer

class CloudocsClientTest {
    private val server = CloudocStandInServer(0)
    private val url = "ws://localhost:${server.serve()}"
    private var saved: ByteArray? = null

    private fun client(packed: ByteArray? = null) = CloudocsClient(url, packed) { saved = it }

    @AfterTest
    fun stop() = server.stop()

    @Test
    fun serverCommands() = runBlocking<Unit> {
        val c = client()
        assertEquals(VersionInfo("1.0", "cloudoc stand-in server", "ok"), c.call(c.api.version))
        c.register(ApiUserDetails("alice"), "pw")
        c.call(c.api.deleteTestUser, "alice")
        assertEquals(true, c.isLoginNameAvailable("alice"))
        assertFailsWith<NotFoundException> { c.call(c.api.deleteTestUser, "nobody") }
    }
}
