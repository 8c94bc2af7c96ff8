// Example program: signs in to a cloudoc server, keeping the session in cloudoc-example.state.
import java.io.File
import kotlinx.coroutines.runBlocking
import net.sylerio.cloudoc.CloudocsClient
import net.sylerio.cloudoc.api.ApiUserDetails

/**
 * Expects three arguments: the server URL, a login name and a password.
 */
fun main(args: Array<String>) = runBlocking {
    val (url, loginName, password) = args
    val stateFile = File("cloudoc-example.state")
    // Saved session bytes are passed only when the state file exists, and the callback overwrites
    // the file each time the client hands over a new packed state.
    val client = CloudocsClient(url, stateFile.takeIf { it.exists() }?.readBytes()) { stateFile.writeBytes(it) }
    println("server version: ${client.call(client.api.version)}")
    if (client.isLoggedIn())
        println("session restored")
    else if (client.isLoginNameAvailable(loginName) == true)
        // Registration is tried only on a definite true; a null answer, which the tests show when
        // the server is down, falls through to login.
        println("registered: ${client.register(ApiUserDetails(loginName), password)}")
    else
        println("logged in: ${client.login(loginName, password)}")
    println("current user: ${client.currentUser}")
}
