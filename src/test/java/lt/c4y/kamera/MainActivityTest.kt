/*
 * Runs MainActivity under Robolectric against TestNvr's server, advancing the main looper until
 * the screen reaches an expected state. The tests cover the first-start setup, sign-in through
 * Telegram approval ending at the camera chooser, and a start from a saved session that plays the
 * stream.
 */
package lt.c4y.kamera

import android.os.Looper.getMainLooper
import android.view.View
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = TestNvr.server

    @Test
    fun firstStartAsksForPassword() {
        val activity = buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.view(R.id.setupOverlay).visibility)
        activity.type(R.id.etUsername, "ona")
        activity.view(R.id.btnSaveAndStart).performClick()
        TestNvr.waitUntil { activity.text(R.id.tvSetupError) == "Įveskite vartotojo vardą ir slaptažodį." }
    }

    @Test
    fun signInWaitsForTelegramThenChoosesCamera() {
        val activity = buildActivity(MainActivity::class.java).setup().get()
        activity.type(R.id.etUsername, "jonas")
        activity.type(R.id.etPassword, "jonas2")
        activity.view(R.id.btnSaveAndStart).performClick()
        TestNvr.waitUntil { activity.text(R.id.tvTelegramWaitDesc).contains("Kodas: ") }
        // The request code is the text after "Kodas: " in the wait box, and it is approved through
        // the server console.
        server.command("approve " + activity.text(R.id.tvTelegramWaitDesc).substringAfter("Kodas: "))
        TestNvr.waitUntil { getLatestAlertDialog() != null }
        // Item 1 is this account's second line in the accounts file, so its title is the one
        // expected next.
        shadowOf(getLatestAlertDialog()).clickOnItem(1)
        assertEquals("Vartai", activity.text(R.id.tvCameraTitle))
        assertEquals(View.GONE, activity.view(R.id.setupOverlay).visibility)
    }

    @Test
    fun startWithSavedSessionPlaysCameraWithSessionCookie() {
        server.streamLog.clear()
        // Signing in through a separate AppPrefs over the same file leaves a saved session for the
        // activity to pick up.
        TestNvr.approve(AppPrefs(RuntimeEnvironment.getApplication()), "ona", "slapta1")
        val activity = buildActivity(MainActivity::class.java).setup().get()
        TestNvr.waitUntil { activity.text(R.id.tvCameraTitle) == "Kiemas" }
        assertEquals(View.GONE, activity.view(R.id.setupOverlay).visibility)
        assertEquals("H264 · HD", activity.text(R.id.tvStreamInfo))
        TestNvr.waitUntil { server.streamLog.any { it.matches(Regex("/kiemas/seg\\d+\\.ts 200")) } }
        // The log entry carries the new cookie that the server set on that playlist response. This
        // passes only if the app stored that cookie.
        assertTrue(server.streamLog.contains("/kiemas/index.m3u8 200 " + AppPrefs(activity).sessionCookie))

        shadowOf(getMainLooper()).idle()
        val playlists = server.streamLog.count { it.contains("index.m3u8") }
        activity.view(R.id.btnReloadStream).performClick()
        // With the clock held still, delayed player work does not run, so a new playlist request
        // comes from the reload click.
        TestNvr.waitUntil(advanceClock = false) { server.streamLog.count { it.contains("index.m3u8") } > playlists }
    }
}
