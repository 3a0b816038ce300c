/*
 * Runs this app's device login against the NVR HTTP API and keeps the resulting session in
 * AppPrefs. loginWithPassword posts the credentials. The server then either asks for Telegram
 * approval, which the caller checks by calling pollTelegramApproval repeatedly, or approves at
 * once and sets a session cookie. Both approval paths continue into fetchCameras, which loads,
 * stores and auto-selects cameras. ensureValidSession checks the stored cookie and falls back to a
 * silent password login, and the ExoPlayer data source sends the same cookie and device token.
 * AppPrefs is the shared state: each call reads the token and cookie from it and may overwrite the
 * cookie with one the server returns.
 */
package lt.c4y.kamera

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object CamApiClient {
    /**
     * Read once when the object is first used, from the system property nvr.url, with a fixed
     * default. Every endpoint URL is this value plus a path, while the Origin header below stays
     * constant whatever this resolves to.
     */
    val BASE_URL: String = System.getProperty("nvr.url", "https://nvr.example")
    private const val ORIGIN_HEADER = "https://nvr.example"
    /**
     * Connect and read limits of ten seconds each, used by login and the camera list. Polling uses
     * 7 s, the session check 6 s and the stream 8 s.
     */
    private const val TIMEOUT_MS = 10000

    /**
     * ok=true with pendingTelegram means the caller must keep polling with requestCode. ok=true
     * without it comes only from fetchCameras, and then cameras is non-empty.
     */
    data class AuthResult(
        val ok: Boolean,
        val pendingTelegram: Boolean = false,
        val requestCode: String? = null,
        val pendingMessage: String? = null,
        val errorMessage: String? = null,
        val cameras: List<CameraItem> = emptyList(),
        val autoSelectedCamera: CameraItem? = null
    )

    // 1. Prisijungimas su Vardu ir Slaptažodžiu (POST /api/app/device-auth)
    fun loginWithPassword(usernameInput: String, passwordInput: String, prefs: AppPrefs): AuthResult {
        /**
         * Only the username is normalized, so " Jonas " becomes "jonas". The password keeps its
         * spaces, and the normalized username is what gets sent and stored.
         */
        val username = usernameInput.trim().lowercase()
        if (username.isEmpty() || passwordInput.isEmpty()) {
            return AuthResult(ok = false, errorMessage = "Įveskite vartotojo vardą ir slaptažodį.")
        }

        /**
         * Any exception below, including a JSON parse failure on a 2xx body, ends in the
         * connection-error result at the bottom.
         */
        try {
            val url = URL("$BASE_URL/api/app/device-auth")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Origin", ORIGIN_HEADER)
                // The device token goes both in this header and in the JSON body.
                setRequestProperty("X-C4Y-Device-Token", prefs.deviceToken)
            }

            val body = JSONObject().apply {
                put("vardas", username)
                put("slaptazodis", passwordInput)
                put("device_token", prefs.deviceToken)
                put("device_name", prefs.deviceName)
            }

            // Writing the body sends the request, and use closes the writer and the output stream.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { out ->
                out.write(body.toString())
                out.flush()
            }

            // Reading responseCode waits for the reply, so the cookie and body are read only after
            // it.
            val status = conn.responseCode
            val receivedCookie = extractSessionCookie(conn)
            val streamText = readStreamSafely(conn)

            // Fixed messages for 401 and 429 are returned without looking at the body.
            if (status == 401) {
                return AuthResult(ok = false, errorMessage = "Neteisingas vartotojo vardas arba slaptažodis.")
            }
            if (status == 429) {
                return AuthResult(ok = false, errorMessage = "Per daug bandymų. Palaukite 1 minutę ir bandykite vėl.")
            }

            if (status in 200..299) {
                val root = JSONObject(streamText)
                val apiStatus = root.optString("status", "")
                
                // Sėkmingai įvedus paskyrą, priverstinai laikom tuos duomenis prefs
                prefs.authMode = "password"
                // The credentials are saved for any 2xx reply, even one that ends as an unexpected
                // response below. ensureValidSession later reuses them for a silent login.
                prefs.username = username
                prefs.password = passwordInput

                // Both pending variants are handled the same way. A missing request_code yields an
                // empty code, which is still returned.
                if (apiStatus == "pending" || apiStatus == "pending_replacement") {
                    val code = root.optString("request_code", "")
                    val msg = root.optString("message", "Patvirtinkite šio įrenginio prisijungimą savo Telegram programėlėje (\u201eExampleCamBot\u201c).")
                    return AuthResult(
                        ok = true,
                        pendingTelegram = true,
                        requestCode = code,
                        pendingMessage = msg
                    )
                } else if (apiStatus == "approved") {
                    // An approval that brings no nvr_sesija cookie falls through to the
                    // unexpected-response error.
                    if (receivedCookie != null && receivedCookie.isNotEmpty()) {
                        prefs.sessionCookie = receivedCookie
                        // The login result becomes the camera fetch result, so an approved login
                        // on an account with no cameras still returns ok=false.
                        return fetchCameras(prefs)
                    }
                }
                return AuthResult(ok = false, errorMessage = "Netikėtas serverio atsakymas.")
            } else {
                // For other non-2xx codes, the server's detail text is shown if the body is JSON
                // with that field. For example, a 500 with an HTML body gives the generic message
                // with "HTTP 500".
                val errorDetail = try {
                    val errRoot = JSONObject(streamText)
                    errRoot.optString("detail", "")
                } catch (e: Exception) { "" }
                return AuthResult(ok = false, errorMessage = if (errorDetail.isNotEmpty()) errorDetail else "Nepavyko prisijungti (HTTP $status).")
            }
        } catch (e: Exception) {
            // localizedMessage can be null, in which case a fixed hint replaces it.
            return AuthResult(ok = false, errorMessage = "Ryšio klaida jungiantis prie nvr.example: ${e.localizedMessage ?: "patikrinkite internetą"}")
        }
    }

    // 2. Telegram patvirtinimo tikrinimas (POST /api/app/device-poll)
    fun pollTelegramApproval(requestCode: String, prefs: AppPrefs): AuthResult {
        // Meant to be called repeatedly with the code from loginWithPassword until it returns
        // something other than pending.
        try {
            val url = URL("$BASE_URL/api/app/device-poll")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 7000
                readTimeout = 7000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Origin", ORIGIN_HEADER)
                setRequestProperty("X-C4Y-Device-Token", prefs.deviceToken)
            }

            val body = JSONObject().apply {
                put("request_code", requestCode)
                put("device_token", prefs.deviceToken)
            }

            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { out ->
                out.write(body.toString())
                out.flush()
            }

            val status = conn.responseCode
            val cookie = extractSessionCookie(conn)
            val respText = readStreamSafely(conn)

            // An empty or non-JSON body becomes an empty object, so apiStatus is "" and the
            // outcome depends only on the HTTP status.
            val root = try { JSONObject(respText) } catch (e: Exception) { JSONObject() }
            val apiStatus = root.optString("status", "")

            if (apiStatus == "pending") {
                // Dar laukiame Telegram patvirtinimo
                return AuthResult(ok = true, pendingTelegram = true, requestCode = requestCode)
            } else if (apiStatus == "approved") {
                // Approved without a usable cookie is not treated as success and continues to the
                // checks below.
                if (cookie != null && cookie.isNotEmpty()) {
                    prefs.sessionCookie = cookie
                    return fetchCameras(prefs)
                }
            }
            // Trace: HTTP 200 with an unknown status passes this test and reaches the pending
            // return below. HTTP 500 with no detail gives the default rejected-or-expired text.
            if (apiStatus == "rejected" || apiStatus == "expired" || status !in 200..299) {
                val errDetail = root.optString("detail", "Prisijungimo prašymas atmestas arba baigėsi jo laikas.")
                return AuthResult(ok = false, errorMessage = errDetail)
            }
        } catch (e: Exception) {
            // Tinklo klaida: laikom, kad patvirtinimo vis dar laukiama
        }
        // Network errors, 2xx replies with an unknown status, and approval without a cookie all
        // report still pending, so the caller keeps polling.
        return AuthResult(ok = true, pendingTelegram = true, requestCode = requestCode)
    }

    // 3. Tik patvirtinus sesiją, nuskaitome sąrašą
    fun fetchCameras(prefs: AppPrefs): AuthResult {
        // Expects prefs.sessionCookie to be set already. If it is empty, the header is sent as
        // "nvr_sesija=" with no value.
        try {
            val url = URL("$BASE_URL/api/kameros")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("Cookie", "nvr_sesija=${prefs.sessionCookie}")
                setRequestProperty("X-C4Y-Device-Token", prefs.deviceToken)
            }

            // Atnaujinam sesijos cookie, jei serveris atsiuntė naują
            val newCookie = extractSessionCookie(conn)
            // Reading the header fields already performs the request, so a new cookie is stored
            // even when the status turns out to be 401 or 403.
            if (newCookie != null && newCookie.isNotEmpty()) {
                prefs.sessionCookie = newCookie
            }

            val status = conn.responseCode
            if (status == 401 || status == 403) {
                // The error body is read and discarded.
                readStreamSafely(conn)
                return AuthResult(ok = false, errorMessage = "Sesija nebegalioja arba įrenginys nepririštas (HTTP $status).")
            }

            if (status in 200..299) {
                val respText = readStreamSafely(conn)
                val root = JSONObject(respText)
                val items = root.optJSONArray("kameros")
                val cameras = mutableListOf<CameraItem>()
                
                if (items != null) {
                    // getJSONObject throws if an element is not an object, and that ends in the
                    // catch at the bottom.
                    for (i in 0 until items.length()) {
                        val item = items.getJSONObject(i)
                        // Defaults fill missing fields: {"path":"cam1"} becomes CameraItem("cam1",
                        // "cam1", "H264", false). Entries with no path are skipped.
                        val path = item.optString("path", "")
                        val title = item.optString("pavadinimas", path)
                        val codec = item.optString("kodekas", "H264")
                        val hd = item.optBoolean("hd", false)
                        if (path.isNotEmpty()) {
                            cameras.add(CameraItem(path, title, codec, hd))
                        }
                    }
                }

                // An empty list is a failure even though the session itself worked.
                if (cameras.isEmpty()) {
                    return AuthResult(ok = false, errorMessage = "Šiai paskyrai nėra priskirta jokia kamera.")
                }

                // Išsaugom gautas kameras lokalioje atmintyje
                prefs.saveCamerasList(cameras)
                
                // Paliekam anksčiau pasirinktą kamerą; jei yra tik viena, išsirenkame ją automatiškai
                val autoCam = cameras.find { it.path == prefs.selectedCameraPath }
                    ?: if (cameras.size == 1) cameras[0] else null

                // A stored selection that still appears in the list wins, and otherwise a single
                // camera is chosen. With two or more cameras and no match, autoCam is null and the
                // stored selection is left as it was.
                if (autoCam != null) {
                    prefs.selectedCameraPath = autoCam.path
                    prefs.selectedCameraTitle = autoCam.title
                }

                return AuthResult(ok = true, cameras = cameras, autoSelectedCamera = autoCam)
            } else {
                return AuthResult(ok = false, errorMessage = "Nepavyko gauti kamerų sąrašo (HTTP $status).")
            }
        } catch (e: Exception) {
            return AuthResult(ok = false, errorMessage = "Klaida skaitant kamerų sąrašą: ${e.localizedMessage ?: ""}")
        }
    }

    // 4. Sesijos galiojimo patikra
    fun ensureValidSession(prefs: AppPrefs): Boolean {
        // Iš pradžių bandom patikrinti esamą cookie
        if (prefs.sessionCookie.isNotEmpty()) {
            // Any exception here is ignored, so the code falls through to the password login.
            try {
                val url = URL("$BASE_URL/api/sesija")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 6000
                    readTimeout = 6000
                    setRequestProperty("Cookie", "nvr_sesija=${prefs.sessionCookie}")
                    setRequestProperty("X-C4Y-Device-Token", prefs.deviceToken)
                }
                val newCookie = extractSessionCookie(conn)
                if (newCookie != null && newCookie.isNotEmpty()) {
                    prefs.sessionCookie = newCookie
                }
                // The body is drained before the status is checked. Any non-2xx status also falls
                // through to the re-login.
                readStreamSafely(conn)
                if (conn.responseCode in 200..299) return true
            } catch (e: Exception) { /* ignoruojam ir bandom prisijungt iš naujo */ }
        }

        // Jei cookie nebegalioja, jei žmogus buvo įvedęs vardą ir slaptažodį, darom "silent refresh"
        if (prefs.username.isNotEmpty() && prefs.password.isNotEmpty()) {
            // This rewrites the credentials and, on approval, the cookie, the camera list and the
            // selection. It counts only when cameras were fetched; a pending Telegram approval
            // gives false.
            val authRes = loginWithPassword(prefs.username, prefs.password, prefs)
            // Patikriname ar pavyko be Telegram tapatybės patvirtinimo
            return authRes.ok && !authRes.pendingTelegram
        }

        // No cookie was accepted and no stored credentials exist.
        return false
    }

    // 5. DataSource kūrimas ExoPlayer grotuvui, kuris automatiškai prisitvirtina cookie ir header
    fun createExoDataSourceFactory(prefs: AppPrefs): DataSource.Factory {
        // This lambda runs on every createDataSource call, so each source gets a new HTTP factory
        // and a header snapshot taken from prefs at that moment.
        return DataSource.Factory {
            val baseFactory = DefaultHttpDataSource.Factory()
                .setUserAgent("CamClient-Android/1.0 (Samsung-Tab-A11)")
                .setConnectTimeoutMs(8000)
                .setReadTimeoutMs(8000)
                .setAllowCrossProtocolRedirects(false)

            val headers = mutableMapOf<String, String>()
            headers["X-C4Y-Device-Token"] = prefs.deviceToken
            if (prefs.sessionCookie.isNotEmpty()) {
                headers["Cookie"] = "nvr_sesija=${prefs.sessionCookie}"
            }
            // These defaults cover the first request. The open override below sets the headers
            // again each time.
            baseFactory.setDefaultRequestProperties(headers)

            val originalSource = baseFactory.createDataSource()

            // Apgaubiame sukurtą šaltinį, kad galėtume gauti vaizdo srauto siunčiamus naujus Set-Cookie
            object : DataSource by originalSource {
                // The headers are set again before every open, so a cookie refreshed by another
                // call after this source was created is still sent.
                override fun open(dataSpec: DataSpec): Long {
                    // Kiekviename HTTP request perdedame cookie į ExoPlayer headeri
                    originalSource.setRequestProperty("X-C4Y-Device-Token", prefs.deviceToken)
                    if (prefs.sessionCookie.isNotEmpty()) {
                        originalSource.setRequestProperty("Cookie", "nvr_sesija=${prefs.sessionCookie}")
                    }
                    
                    val bytesOpened = originalSource.open(dataSpec)
                    
                    // Atsakyme gali pasirodyti atnaujintas sesijos cookie, pasiimam jį:
                    val headersMap = originalSource.responseHeaders
                    // The header name is matched case-insensitively. Every value is parsed, and
                    // the last one carrying nvr_sesija is the one kept.
                    val setCookieHeaders = headersMap.entries.firstOrNull { it.key.equals("Set-Cookie", ignoreCase = true) }?.value
                    if (!setCookieHeaders.isNullOrEmpty()) {
                        for (hStr in setCookieHeaders) {
                            val parsed = parseSingleCookie(hStr)
                            if (!parsed.isNullOrEmpty()) {
                                prefs.sessionCookie = parsed
                            }
                        }
                    }
                    return bytesOpened
                }

                // These members are forwarded to the wrapped source explicitly.
                override fun getUri() = originalSource.uri
                override fun getResponseHeaders() = originalSource.responseHeaders
                override fun close() { originalSource.close() }
            }
        }
    }

    // 6. Set-Cookie HTTP atsakymo headerių parsingas (išimant "nvr_sesija=")
    private fun extractSessionCookie(conn: HttpURLConnection): String? {
        // Header maps can hold a null key for the status line, hence the null check. The first
        // non-empty nvr_sesija value found is returned.
        val headersMap = conn.headerFields ?: return null
        for ((key, values) in headersMap) {
            if (key != null && key.equals("Set-Cookie", ignoreCase = true)) {
                for (value in values) {
                    val parsed = parseSingleCookie(value)
                    if (!parsed.isNullOrEmpty()) return parsed
                }
            }
        }
        return null
    }

    /**
     * For "nvr_sesija=abc; Path=/; HttpOnly" this returns "abc". "nvr_sesija=" alone returns "",
     * which callers treat as no cookie, and other cookies give null.
     */
    private fun parseSingleCookie(headerVal: String): String? {
        val pairs = headerVal.split(";")
        for (pair in pairs) {
            val item = pair.trim()
            if (item.startsWith("nvr_sesija=")) {
                return item.substringAfter("nvr_sesija=").trim()
            }
        }
        return null
    }

    /**
     * For 2xx statuses the input stream is read; otherwise the error stream is read, which may be
     * null. Both a null stream and any exception yield "", so callers parsing the text must handle
     * an empty string.
     */
    private fun readStreamSafely(conn: HttpURLConnection): String {
        return try {
            val status = conn.responseCode
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            if (stream == null) return ""
            BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
        } catch(e: Exception) { "" }
    }
}
