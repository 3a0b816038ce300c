/*
 * One camera entry as AppPrefs stores it and MainActivity shows it.
 */
package lt.c4y.kamera

data class CameraItem(val path: String, val title: String, val codec: String, val hd: Boolean)
