/*
 * Tests CamApiClient against TestNvr's shared server, whose accounts come from the file TestNvr
 * writes. It covers sign-in errors, approval and rejection driven through the server's console
 * commands, and session renewal.
 */
package lt.c4y.kamera

import lt.c4y.kamera.CamApiClient.ensureValidSession
import lt.c4y.kamera.CamApiClient.loginWithPassword
import lt.c4y.kamera.CamApiClient.pollTelegramApproval
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CamApiClientTest {
    private val server = TestNvr.server
    private val prefs = AppPrefs(RuntimeEnvironment.getApplication())

    @Test
    fun signInErrors() {
        // A blank username and a wrong password each give their own message.
        assertEquals("Įveskite vartotojo vardą ir slaptažodį.", loginWithPassword(" ", "x", prefs).errorMessage)
        assertEquals("Neteisingas vartotojo vardas arba slaptažodis.", loginWithPassword("ona", "x", prefs).errorMessage)
    }

    @Test
    fun telegramApprovalLoadsAndSavesCameras() {
        val refused = loginWithPassword("Ona", "slapta1", prefs).requestCode!!
        server.command("reject $refused")
        assertEquals("Prisijungimas atmestas.", pollTelegramApproval(refused, prefs).errorMessage)

        val code = loginWithPassword("ona", "slapta1", prefs).requestCode!!
        assertTrue(pollTelegramApproval(code, prefs).pendingTelegram)
        server.command("approve $code")
        // Once approved, the poll is expected to save the account's camera list and select its
        // only camera.
        val approved = pollTelegramApproval(code, prefs)
        assertTrue(approved.ok && !approved.pendingTelegram)
        assertEquals(listOf(CameraItem("kiemas", "Kiemas", "H264", true)), prefs.loadCamerasList())
        assertEquals("kiemas" to "Kiemas", prefs.selectedCameraPath to prefs.selectedCameraTitle)
    }

    @Test
    fun sessionIsRenewedAndSignedInAgainSilently() {
        TestNvr.approve(prefs, "ona", "slapta1")
        val first = prefs.sessionCookie
        // ensureValidSession is expected to replace the cookie even while the old one is still
        // valid.
        assertTrue(ensureValidSession(prefs) && CamApiClient.fetchCameras(prefs).ok)
        val renewed = prefs.sessionCookie
        assertNotEquals(first, renewed)

        // The server's logout drops every session of that user. The next check must sign in again
        // with the saved password and the already approved device token, with no new approval.
        server.command("logout ona")
        assertTrue(ensureValidSession(prefs) && CamApiClient.fetchCameras(prefs).ok)
        assertNotEquals(renewed, prefs.sessionCookie)
    }
}
