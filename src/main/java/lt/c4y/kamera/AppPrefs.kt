/*
 * Keeps the app's sign-in state, the selected camera and the camera list in one private
 * SharedPreferences file, so a new instance or a restart reads back what an earlier one wrote. The
 * string settings share one delegate keyed by property name, and the camera list is stored as a
 * single JSON array string.
 */
package lt.c4y.kamera

import android.content.Context
import android.os.Build
import java.util.UUID
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import org.json.JSONArray
import org.json.JSONObject

class AppPrefs(context: Context) {
    private val sp = context.getSharedPreferences("c4y_kamera", Context.MODE_PRIVATE)

    /**
     * Each delegated property uses its own name as the key, so renaming a property changes which
     * value it reads. An unset key reads as an empty string, never null.
     */
    private val stored = object : ReadWriteProperty<AppPrefs, String> {
        override fun getValue(thisRef: AppPrefs, property: KProperty<*>) = sp.getString(property.name, "") ?: ""
        override fun setValue(thisRef: AppPrefs, property: KProperty<*>, value: String) {
            sp.edit().putString(property.name, value).apply()
        }
    }

    /**
     * The first read creates a random UUID and saves it. Later reads, from any instance over the
     * same file, return that same value.
     */
    val deviceToken: String
        get() = sp.getString("deviceToken", null)
            ?: UUID.randomUUID().toString().also { sp.edit().putString("deviceToken", it).apply() }
    val deviceName: String get() = "${Build.MANUFACTURER} ${Build.MODEL}"

    var authMode by stored
    var username by stored
    var password by stored
    var sessionCookie by stored
    var selectedCameraPath by stored
    var selectedCameraTitle by stored

    fun saveCamerasList(cameras: List<CameraItem>) {
        val items = JSONArray()
        for (c in cameras) {
            items.put(JSONObject().put("path", c.path).put("title", c.title).put("codec", c.codec).put("hd", c.hd))
        }
        sp.edit().putString("cameras", items.toString()).apply()
    }

    fun loadCamerasList(): List<CameraItem> {
        // A missing list reads as an empty array. Each stored entry needs all four keys, or the
        // JSON getters throw.
        val items = JSONArray(sp.getString("cameras", "[]"))
        return (0 until items.length()).map {
            val o = items.getJSONObject(it)
            CameraItem(o.getString("path"), o.getString("title"), o.getString("codec"), o.getBoolean("hd"))
        }
    }
}
