/*
 * Runs NotifyWorker directly with WorkManager's test builder against the stub, after granting the
 * notification permission and setting the stub's session cookie. Each test checks the posted
 * notifications, the cursor in AppPrefs and the worker's Result. writeItems appends rows of id,
 * title, body and URL to the stub's items file. poll starts the worker and drains the main looper
 * until its future completes.
 */
package elrovo.mgx.app

import android.Manifest
import android.app.NotificationManager
import android.webkit.CookieManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The background poll against the stub, and tapping what it posts. */
class NotifyWorkerTest : AppTest() {
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun signedIn() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        CookieManager.getInstance().setCookie(server, "PHPSESSID=s1")
        // By default the app counts as in the background, so polls post notifications; one test
        // turns this on.
        App.inForeground = false
    }

    private fun poll(): ListenableWorker.Result {
        // startWork returns a future; waitFor idles the main looper so that work the worker posts
        // there can finish.
        val future = TestListenableWorkerBuilder.from(app, NotifyWorker::class.java).build().startWork()
        waitFor { future.isDone }
        return future.get()
    }

    private fun writeItems(ids: IntRange, url: (Int) -> String = { "$server/task.php?id=$it" }) =
        items.appendText(ids.joinToString("") { "$it\tTask $it\tBody $it\t${url(it)}\n" })

    @Test fun pollPostsGroupedNotificationsAdvancesCursorAndKeepsRotatedCookie() {
        writeItems(1..8)
        assertEquals(ListenableWorker.Result.success(), poll())
        assertEquals(7, notifications.size()) // the last six and a summary
        // Eight items leave the titles Task 3 to Task 8 plus the app name on the summary, so items
        // 1 and 2 got no notification of their own.
        assertEquals(setOf("Task 3", "Task 4", "Task 5", "Task 6", "Task 7", "Task 8", app.getString(R.string.app_name)),
            notifications.allNotifications.map { it.extras.getString("android.title") }.toSet())
        // The cursor becomes the highest id seen, 8.
        assertEquals("8", AppPrefs.cursor(app))
        val cookie = CookieManager.getInstance().getCookie(server)
        // The stub rotated the session, and the new cookie replaced s1 in CookieManager.
        assertFalse(cookie.contains("PHPSESSID=s1"))

        writeItems(9..9) // the next poll sends the cursor and the rotated session
        assertEquals(ListenableWorker.Result.success(), poll())
        // One new item adds one notification to the seven already shown, and the cursor moves to
        // 9.
        assertEquals(8, notifications.size())
        assertEquals("9", AppPrefs.cursor(app))
    }

    @Test fun failuresKeepTheCursor() {
        writeItems(1..2)
        AppPrefs.setCursor(app, "1")
        CookieManager.getInstance().removeAllCookies(null)
        assertEquals(ListenableWorker.Result.success(), poll()) // no cookie: no request
        CookieManager.getInstance().setCookie(server, "PHPSESSID=unknown")
        assertEquals(ListenableWorker.Result.success(), poll()) // 401
        CookieManager.getInstance().setCookie(server, "PHPSESSID=s1")
        items.delete()
        assertEquals(ListenableWorker.Result.retry(), poll()) // 500
        // None of the three failures moved the cursor from 1 or posted anything; only the 500
        // makes the worker ask for a retry.
        assertEquals("1", AppPrefs.cursor(app))
        assertEquals(0, notifications.size())
    }

    @Test fun inFrontNothingIsPostedButTheCursorAdvances() {
        writeItems(1..2)
        App.inForeground = true
        assertEquals(ListenableWorker.Result.success(), poll())
        // Nothing is posted while the app is in front, yet the cursor still reaches 2, so these
        // items are not notified later.
        assertEquals(0, notifications.size())
        assertEquals("2", AppPrefs.cursor(app))
    }

    @Test fun tappingANotificationOpensItsItem() {
        writeItems(1..1)
        // Item 2's URL is off the server.
        writeItems(2..2) { "https://elsewhere.example/x" }
        poll()
        for ((id, expected) in listOf("1" to "$server/task.php?id=1", "2" to "$server/")) {
            // Each notification's id is the hashCode of its item id string; its content intent's
            // saved intent is launched as the tap would launch it.
            val intent = shadowOf(notifications.getNotification(id.hashCode()).contentIntent).savedIntent
            val a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            assertTrue(intent.component!!.className.endsWith("MainActivity"))
            // An off-server item URL opens the server root instead.
            assertEquals(expected, web(a).lastLoadedUrl)
        }
    }
}
