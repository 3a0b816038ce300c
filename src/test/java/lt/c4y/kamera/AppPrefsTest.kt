/*
 * Checks that state written through one AppPrefs instance is read back unchanged by a second
 * instance over the same preferences. This covers the generated device token, the cookie, the
 * selected path and the camera list.
 */
package lt.c4y.kamera

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication

@RunWith(RobolectricTestRunner::class)
class AppPrefsTest {
    @Test
    fun savedStateIsReadBackByANewInstance() {
        val first = AppPrefs(getApplication())
        val cameras = listOf(CameraItem("garazas", "Garažas", "H265", false))
        first.sessionCookie = "c1"
        first.selectedCameraPath = "garazas"
        first.saveCamerasList(cameras)

        val second = AppPrefs(getApplication())
        assertEquals(first.deviceToken, second.deviceToken)
        assertEquals("c1" to "garazas", second.sessionCookie to second.selectedCameraPath)
        // The list comparison relies on CameraItem being a data class, which compares field by
        // field.
        assertEquals(cameras, second.loadCamerasList())
    }
}
