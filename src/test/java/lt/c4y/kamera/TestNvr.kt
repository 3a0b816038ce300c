/*
 * Holds one test server shared by all tests, started on first use. Its accounts file gives the
 * first user one camera and the second user two. Also provides a helper that runs a whole approved
 * sign-in, and extensions for reading and typing into views.
 */
package lt.c4y.kamera

import android.app.Activity
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

// The stand-in server in-process on a free port, and the main looper run until something holds
object TestNvr {
    val server: nvr.NvrServer by lazy {
        val accounts = File.createTempFile("accounts", ".txt")
        accounts.writeText("ona;slapta1;kiemas;Kiemas;H264;true\njonas;jonas2;garazas;Garažas;H265;false\n" +
            "jonas;jonas2;vartai;Vartai;H264;true\n")
        // The chosen address goes into the nvr.url system property as soon as the server starts.
        nvr.NvrServer(0, accounts.toPath()).also { System.setProperty("nvr.url", "http://127.0.0.1:${it.port()}") }
    }

    fun approve(prefs: AppPrefs, user: String, password: String) {
        val code = CamApiClient.loginWithPassword(user, password, prefs).requestCode!!
        server.command("approve $code")
        CamApiClient.pollTelegramApproval(code, prefs)
    }

    // advanceClock lets delayed work (polling, the player) run too
    fun waitUntil(advanceClock: Boolean = true, condition: () -> Boolean) {
        // Fails with "timed out" after 20 s of wall time. Each round advances looper time by 100
        // ms or by nothing, then sleeps 20 ms so background threads can finish.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(if (advanceClock) 100 else 0))
            Thread.sleep(20)
        }
    }
}

fun Activity.view(id: Int): View = findViewById<View>(id)!!
fun Activity.text(id: Int) = (view(id) as TextView).text.toString()
fun Activity.type(id: Int, text: String) = (view(id) as TextView).setText(text)
