/*
 * Drives the single screen: a setup overlay for signing in, a wait box while a sign-in request
 * awaits Telegram approval, and a player for the chosen camera's HLS stream. CamApiClient calls
 * run on plain threads through inBackground, and each result comes back to onAuthResult on the
 * main thread. There it shows the setup again, polls again after 3 s, or moves on to choosing or
 * playing a camera. State lives in AppPrefs, so the selected path and title are written before
 * startCamera reads them.
 */
package lt.c4y.kamera

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

class MainActivity : Activity() {
    private lateinit var prefs: AppPrefs
    private val handler = Handler(Looper.getMainLooper())
    private var player: ExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = AppPrefs(this)
        view<View>(R.id.btnSaveAndStart).setOnClickListener {
            val username = text(R.id.etUsername).text.toString()
            val password = text(R.id.etPassword).text.toString()
            inBackground(::onAuthResult) { CamApiClient.loginWithPassword(username, password, prefs) }
        }
        view<View>(R.id.btnSwitchCamera).setOnClickListener { chooseCamera() }
        view<View>(R.id.btnReloadStream).setOnClickListener { startCamera() }

        // A saved cookie, or a saved username and password, hides the overlay and checks the
        // session in the background. The setup returns, with an error, only if that check fails.
        if (prefs.sessionCookie.isNotEmpty() || (prefs.username.isNotEmpty() && prefs.password.isNotEmpty())) {
            view<View>(R.id.setupOverlay).visibility = View.GONE
            inBackground(::onAuthResult) {
                if (CamApiClient.ensureValidSession(prefs)) CamApiClient.fetchCameras(prefs)
                else CamApiClient.AuthResult(ok = false, errorMessage = "Sesija nebegalioja. Prisijunkite iš naujo.")
            }
        } else {
            showSetup(null)
        }
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        player?.release()
        super.onDestroy()
    }

    private fun <T : View> view(id: Int): T = findViewById<T>(id)!!
    private fun text(id: Int) = view<TextView>(id)

    private fun <T> inBackground(done: (T) -> Unit, work: () -> T) {
        Thread {
            val result = work()
            // A result that arrives after the activity is destroyed is dropped, but its thread
            // still runs to the end.
            handler.post { if (!isDestroyed) done(result) }
        }.start()
    }

    private fun showSetup(error: String?) {
        view<View>(R.id.setupOverlay).visibility = View.VISIBLE
        // The saved username goes only into an empty field, so text the user has already typed
        // survives a retry.
        if (text(R.id.etUsername).text.isEmpty()) text(R.id.etUsername).text = prefs.username
        text(R.id.tvSetupError).text = error
        text(R.id.tvSetupError).visibility = if (error == null) View.GONE else View.VISIBLE
    }

    private fun onAuthResult(result: CamApiClient.AuthResult) {
        val waitBox = view<View>(R.id.boxTelegramWait)
        when {
            !result.ok -> {
                waitBox.visibility = View.GONE
                showSetup(result.errorMessage)
            }
            result.pendingTelegram -> {
                // A pending result without a message leaves the wait box as it is and only
                // schedules the next poll.
                if (result.pendingMessage != null) {
                    showSetup(null)
                    waitBox.visibility = View.VISIBLE
                    text(R.id.tvTelegramWaitDesc).text = "${result.pendingMessage}\n\nKodas: ${result.requestCode}"
                }
                val code = result.requestCode ?: ""
                // Each pending result queues exactly one more poll 3 s later. onDestroy clears any
                // that are still queued.
                handler.postDelayed({ inBackground(::onAuthResult) { CamApiClient.pollTelegramApproval(code, prefs) } }, 3000)
            }
            else -> {
                waitBox.visibility = View.GONE
                if (result.autoSelectedCamera != null) startCamera() else chooseCamera()
            }
        }
    }

    private fun chooseCamera() {
        val cameras = prefs.loadCamerasList()
        AlertDialog.Builder(this)
            .setItems(cameras.map { it.title }.toTypedArray()) { _, which ->
                prefs.selectedCameraPath = cameras[which].path
                prefs.selectedCameraTitle = cameras[which].title
                startCamera()
            }
            .show()
    }

    private fun startCamera() {
        view<View>(R.id.setupOverlay).visibility = View.GONE
        // If the saved path matches no stored camera, the info line is blank. For example, an HD
        // camera with codec H264 shows "H264 · HD".
        val camera = prefs.loadCamerasList().find { it.path == prefs.selectedCameraPath }
        text(R.id.tvCameraTitle).text = prefs.selectedCameraTitle
        text(R.id.tvStreamInfo).text = camera?.let { if (it.hd) "${it.codec} · HD" else it.codec }

        // Releasing the old player first means a reload always builds a fresh player on the same
        // playlist URL.
        player?.release()
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(CamApiClient.createExoDataSourceFactory(prefs)))
            .build()
            .also {
                view<PlayerView>(R.id.playerView).player = it
                it.setMediaItem(MediaItem.fromUri("${CamApiClient.BASE_URL}/${prefs.selectedCameraPath}/index.m3u8"))
                it.prepare()
                it.play()
            }
    }
}
