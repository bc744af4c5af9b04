package elrovo.mgx.app

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * In-app update checks against the site's version.json, fetched uncached.
 *
 * Runs silently at most once per 12h, in a coroutine that's bound to the
 * activity's lifecycle; network errors are swallowed so a check can't crash the app.
 */
object UpdateChecker {

    /**
     * 12 h = 43,200,000 ms.
     */
    private const val AUTO_INTERVAL_MS = 12 * 60 * 60 * 1000L
    private const val SOURCES_URL =
        "https://tasks.example/"

    data class Info(
        val code: Int,
        val name: String,
        val apkUrl: String,
        val notes: String,
        val minAndroid: Int,
    )

    fun maybeAutoCheck(a: AppCompatActivity) {
        /**
         * The test is strictly greater, so a launch exactly 12 h after the last check doesn't
         * check yet.
         */
        if (System.currentTimeMillis() - AppPrefs.lastUpdateCheck(a) > AUTO_INTERVAL_MS)
            check(a, manual = false)
    }

    fun check(a: AppCompatActivity, manual: Boolean) {
        a.lifecycleScope.launch {
            val info = fetch()
            // Always record the check, even a failed lookup, so an auto-check waits
            // for the next interval instead of retrying on every launch.
            AppPrefs.setLastUpdateCheck(a, System.currentTimeMillis())
            if (a.isFinishing) return@launch // activity dying — skip dialogs and toasts
            when {
                info == null -> { if (manual) Toast.makeText(a, R.string.update_check_failed, Toast.LENGTH_SHORT).show() }
                info.code > BuildConfig.VERSION_CODE &&
                    Build.VERSION.SDK_INT >= info.minAndroid -> offer(a, info)
                else -> if (manual) Toast.makeText(a, a.getString(R.string.up_to_date, BuildConfig.VERSION_NAME), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * If no app can open the APK link, the sources page is opened instead.
     */
    private fun offer(a: AppCompatActivity, i: Info) {
        MaterialAlertDialogBuilder(a)
            .setTitle(R.string.update_available)
            .setMessage("Version ${i.name}" + if (i.notes.isNotBlank()) "\n\n${i.notes}" else "")
            .setPositiveButton(R.string.update_download) { _, _ ->
                try { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(i.apkUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                catch (e: Exception) { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SOURCES_URL))) }
            }
            .setNegativeButton(R.string.update_later, null)
            .show()
    }

    private suspend fun fetch(): Info? = withContext(Dispatchers.IO) {
        var con: HttpURLConnection? = null
        try {
            // Cache-buster query + uncached transfer; the manifest is read as UTF-8.
            val url = "https://tasks.example/version.json?t=${System.currentTimeMillis()}"
            con = URL(url).openConnection() as HttpURLConnection
            con.connectTimeout = 15000; con.readTimeout = 15000; con.useCaches = false
            // Any status other than 200 returns null, which the caller treats as a failed check.
            // It shows a toast only when the check is manual.
            if (con.responseCode != 200) return@withContext null
            val json = JSONObject(con.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            val apk = json.optString("apk", "app.apk").let { // resolve relative to the manifest
                if (it.startsWith("http")) it else URL(URL("https://tasks.example/version.json"), it).toString()
            }
            // "notes" may be an array or a single value. ["a","b"] becomes "• a\n• b", and a
            // missing field becomes "".
            val notesField = json.opt("notes")
            val notes = if (notesField is JSONArray)
                (0 until notesField.length()).joinToString("\n") { "• " + notesField.optString(it) }
            else notesField?.toString() ?: ""
            // A missing versionCode reads as 0, which never beats this build, so the caller
            // reports up to date. minAndroid defaults to 24.
            Info(json.optInt("versionCode"), json.optString("versionName"), apk, notes,
                 json.optInt("minAndroid", 24))
        } catch (e: Exception) { null } finally { con?.disconnect() }
    }
}
