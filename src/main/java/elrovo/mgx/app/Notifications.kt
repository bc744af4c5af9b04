/*
 * Creates the task notification channel and posts task items as a group of notifications that open
 * MainActivity at each item's URL. App calls createChannels at startup, before anything is posted,
 * because on Android 8 and later every builder here targets CHANNEL_TASKS. show checks canPost
 * first. It then posts one notification per recent item, keyed by the hash of its id, and adds a
 * summary under a fixed id when more than one item is posted.
 */
package elrovo.mgx.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object Notifications {
    const val CHANNEL_TASKS = "tasks"
    private const val GROUP = "rx_tasks"
    private const val SUMMARY_ID = 1

    fun createChannels(ctx: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                CHANNEL_TASKS,
                ctx.getString(R.string.channel_tasks),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { description = ctx.getString(R.string.channel_tasks_desc) }
            ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
        }
    }

    /**
     * On Android 13 and later the runtime permission must be granted, and after that the user's
     * app-level notification setting must also be on.
     */
    fun canPost(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) return false
        }
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    }

    private fun openIntent(ctx: Context, url: String, req: Int): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_IMMUTABLE is required when targeting Android 12 or later. FLAG_UPDATE_CURRENT
        // refreshes an existing matching PendingIntent instead of reusing its old contents.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(ctx, req, intent, flags)
    }

    data class Item(val id: String, val title: String, val body: String, val url: String)

    /** Posts the last six items as grouped notifications, plus a summary when more than one is posted. */
    fun show(ctx: Context, items: List<Item>) {
        if (items.isEmpty() || !canPost(ctx)) return
        val nm = NotificationManagerCompat.from(ctx)
        val accent = ContextCompat.getColor(ctx, R.color.brand)
        /**
         * With 10 items, only the last 6 are posted and the first 4 are dropped.
         */
        val recent = items.takeLast(6)
        try {
            for (it in recent) {
                val n = NotificationCompat.Builder(ctx, CHANNEL_TASKS)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(accent)
                    .setContentTitle(it.title)
                    .setContentText(it.body)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(it.body))
                    .setAutoCancel(true)
                    .setGroup(GROUP)
                    .setContentIntent(openIntent(ctx, it.url, it.id.hashCode()))
                    .build()
                // The notification id comes from the item id's hash, so posting the same item
                // again replaces its earlier notification.
                nm.notify(it.id.hashCode(), n)
            }
            // The summary count uses items.size rather than recent.size. With 10 items it reads
            // 10, even though only 6 are shown.
            if (recent.size > 1) {
                val summary = NotificationCompat.Builder(ctx, CHANNEL_TASKS)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(accent)
                    .setContentTitle(ctx.getString(R.string.app_name))
                    .setContentText(ctx.getString(R.string.notif_summary, items.size))
                    .setGroup(GROUP)
                    .setGroupSummary(true)
                    .setAutoCancel(true)
                    .setContentIntent(openIntent(ctx, AppPrefs.server(ctx) + "/", SUMMARY_ID))
                    .build()
                nm.notify(SUMMARY_ID, summary)
            }
        } catch (_: SecurityException) {
            // Permission revoked while posting; nothing more is shown.
        }
    }
}
