/*
 * Signs in with the credentials from the user and pass system properties and prints every change
 * of the visible texts. It then destroys the activity and opens a new one, to show how a restart
 * behaves with the saved state.
 */
package lt.c4y.kamera

import android.os.Looper.getMainLooper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog

// The app's start here: MainActivity as Android creates it, against the server that -Dnvr.url names
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val first = buildActivity(MainActivity::class.java).setup()
        first.get().type(R.id.etUsername, System.getProperty("user", ""))
        first.get().type(R.id.etPassword, System.getProperty("pass", ""))
        first.get().view(R.id.btnSaveAndStart).performClick()
        show(first.get(), 3000)
        first.pause().stop().destroy()
        println("-- reopened")
        show(buildActivity(MainActivity::class.java).setup().get(), 100)
    }

    // Runs the main looper (ticks of 0.1 s; 10 s more once a camera shows), printing each change
    private fun show(activity: MainActivity, ticks: Int) {
        var shown = ""
        var left = ticks
        // For the first run, 3000 ticks allow about 300 s of looper time. Once the overlay is
        // hidden, minOf caps the remaining ticks at 100 without ever raising them.
        while (left-- > 0) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            val chooser = getLatestAlertDialog()
            if (chooser?.isShowing == true) {
                println("chooser: " + (0 until chooser.listView.count).map { chooser.listView.adapter.getItem(it) })
                // Any chooser that shows is answered at once with the item the camera property
                // names, 0 by default.
                shadowOf(chooser).clickOnItem(Integer.getInteger("camera", 0))
            }
            val screen = listOf(R.id.tvSetupError, R.id.tvTelegramWaitDesc, R.id.tvCameraTitle, R.id.tvStreamInfo)
                .filter { activity.view(it).isShown && activity.text(it).isNotEmpty() }.joinToString(" | ") { activity.text(it) }
            if (screen != shown) println(screen)
            shown = screen
            if (!activity.view(R.id.setupOverlay).isShown) left = minOf(left, 100)
        }
    }
}
