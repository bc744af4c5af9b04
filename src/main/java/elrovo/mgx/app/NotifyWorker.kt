package elrovo.mgx.app

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebSettings
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Background poll (every 15 min, network-constrained). Borrows the session
 * cookie from the CookieManager jar shared with the WebView, calls
 * api.php?action=notify, and on 401 upstream skips quietly.
 *
 * While the app is in the foreground no system notifications are posted;
 * only the cursor is advanced.
 */
class NotifyWorker(
    ctx: Context,
    params: WorkerParameters
) : CoroutineWorker(ctx, params) {

    companion object {
        private const val WORK = "rx-notify"

        /** Schedules the periodic poll, or cancels it when notifications are off. */
        fun schedule(ctx: Context) {
            val wm = WorkManager.getInstance(ctx)
            if (!AppPrefs.notificationsOn(ctx)) {
                wm.cancelUniqueWork(WORK)
                return
            }
            val req = PeriodicWorkRequestBuilder<NotifyWorker>(
                15, TimeUnit.MINUTES // floor WorkManager enforces for periodic
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build()
            // KEEP leaves an already enqueued poll and its timing untouched, so calling this again
            // does not restart the 15-minute period.
            wm.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, req)
        }
    }

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        if (!AppPrefs.notificationsOn(ctx)) return Result.success()

        val server = AppPrefs.server(ctx)

        // Read the WebView's session cookie and default user agent on the
        // main thread.
        val (cookieHeader, ua) = withContext(Dispatchers.Main) {
            val cm = CookieManager.getInstance()
            val c = cm.getCookie(server)
            val defUa = WebSettings.getDefaultUserAgent(ctx) +
                " ElroVoToDo-Android/${BuildConfig.VERSION_NAME}"
            Pair(c, defUa)
        }
        // No cookie means no session to borrow, so no request is made. Success avoids backoff
        // retries.
        if (cookieHeader.isNullOrBlank()) return Result.success()

        return withContext(Dispatchers.IO) {
            val conn = try {
                val url = URL(
                    "$server/api.php?action=notify&cursor=" +
                        URLEncoder.encode(AppPrefs.cursor(ctx), "UTF-8")
                )
                (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 20_000
                    readTimeout = 20_000
                    // A 3xx is not followed; it falls outside 200..299 and ends in retry.
                    instanceFollowRedirects = false
                    setRequestProperty("Cookie", cookieHeader)
                    setRequestProperty("User-Agent", ua)
                    setRequestProperty("Accept", "application/json")
                }
            } catch (e: Exception) {
                // Any failure building the URL or connection, such as a malformed server value,
                // retries with exponential backoff starting at 1 minute.
                return@withContext Result.retry()
            }

            try {
                val code = conn.responseCode

                // Absorb any rotated/new Set-Cookie back into the shared
                // jar so the WebView sees the refreshed session.
                conn.headerFields?.entries
                    ?.firstOrNull { it.key.equals("Set-Cookie", true) }
                    ?.value
                    ?.let { cookies ->
                        withContext(Dispatchers.Main) {
                            val cm = CookieManager.getInstance()
                            for (c in cookies) cm.setCookie(server, c)
                            cm.flush()
                        }
                    }

                if (code == 401) {
                    // Not signed in: skip quietly and leave the shared
                    // cookie alone.
                    return@withContext Result.success()
                }
                // Every status other than 401 outside 2xx retries, including 4xx, and the cursor
                // stays where it was.
                if (code !in 200..299) {
                    return@withContext Result.retry()
                }

                val body = conn.inputStream.bufferedReader().use { it.readText() }
                // A body that is not a JSON object throws, and the catch below turns it into
                // retry.
                val json = JSONObject(body)

                val items = mutableListOf<Notifications.Item>()
                json.optJSONArray("items")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        // One non-object element in "items" fails the whole poll. No notifications
                        // are shown and the cursor is not advanced.
                        val o = arr.getJSONObject(i)
                        // A missing or blank "url" falls back to the server root, "$server/".
                        val urlStr = o.optString("url").ifBlank { "$server/" }
                        items += Notifications.Item(
                            id = o.optString("id"),
                            title = o.optString("title"),
                            body = o.optString("body"),
                            url = urlStr
                        )
                    }
                }

                // Don't post system notifications while the app is in front.
                if (!App.inForeground) {
                    Notifications.show(ctx, items)
                }
                // The cursor advances even when nothing was shown, so items seen in the foreground
                // are not posted later. An absent "cursor" stores "", and the next poll sends an
                // empty cursor.
                AppPrefs.setCursor(ctx, json.opt("cursor")?.toString() ?: "")
                Result.success()
            } catch (e: Exception) {
                Result.retry()
            } finally {
                // This runs on every path once the connection exists, including the early 401
                // return.
                conn.disconnect()
            }
        }
    }
}
