/*
 * Keeps the shell's settings in one private SharedPreferences file, and each getter returns a
 * default when its key is absent. setServer stores the new server and empties the activity cursor
 * in the same edit, so a later cursor read returns an empty string. Every write uses apply, which
 * updates memory at once and saves to disk in the background.
 */
package elrovo.mgx.app

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

/** Shell preferences (server URL, last-seen activity cursor, notification toggle). */
object AppPrefs {
    private const val FILE = "rx_prefs"
    private fun sp(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun server(c: Context): String =
        sp(c).getString("server", null) ?: "https://to-do.example"

    fun setServer(c: Context, value: String) {
        sp(c).edit().putString("server", value)
            // A changed server resets the activity cursor.
            .putString("cursor", "")
            .apply()
    }

    /**
     * Returns an empty string when the stored value parses without a host, such as a value with no
     * scheme.
     */
    fun serverHost(c: Context): String = Uri.parse(server(c)).host ?: ""

    fun notificationsOn(c: Context): Boolean = sp(c).getBoolean("notifications", true)
    fun setNotificationsOn(c: Context, on: Boolean) = sp(c).edit().putBoolean("notifications", on).apply()

    /**
     * Returns an empty string both when the cursor was never set and after setServer.
     */
    fun cursor(c: Context): String = sp(c).getString("cursor", "") ?: ""
    fun setCursor(c: Context, v: String) = sp(c).edit().putString("cursor", v).apply()

    fun lastUpdateCheck(c: Context): Long = sp(c).getLong("last_update_check", 0L)
    fun setLastUpdateCheck(c: Context, t: Long) = sp(c).edit().putLong("last_update_check", t).apply()

    fun askedNotificationPermission(c: Context): Boolean = sp(c).getBoolean("asked_notif", false)
    fun setAskedNotificationPermission(c: Context) = sp(c).edit().putBoolean("asked_notif", true).apply()
}
